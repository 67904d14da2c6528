package io.tempage.dorycert;

import android.support.v7.widget.CardView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host would: builds MainActivity under Robolectric and prints the cards of
 * the main screen. Run it with: mvn -q test -Dtest=ShowMainScreen
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

    @Test
    public void show() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout cards = activity.findViewById(R.id.linearLayout);
        System.out.println("Main screen: " + cards.getChildCount() + " card(s)");
        for (int i = 0; i < cards.getChildCount(); i++) {
            CardView card = (CardView) cards.getChildAt(i);
            System.out.println(card.getTag() + "  "
                    + ((TextView) card.findViewById(R.id.keyName)).getText() + "  "
                    + ((TextView) card.findViewById(R.id.length)).getText());
        }
    }
}
