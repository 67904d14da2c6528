/*
 * Shows the stored keys and certificates as cards on the main screen and lets the user create,
 * import or inspect them. onCreate opens the writable keys database and builds three helpers
 * around it: MainCardViewManager draws the cards, KeysDbManager reads every stored key, and
 * CertManager loads PKCS#12 data and parses pasted PEM text. Creating an RSA pair runs on a
 * background task; the resulting private and public keys are saved in one database transaction,
 * and cards are added only after that commit. Importing saves keys to the database, while
 * inspecting parses a file in memory and hands the keys to KeysViewActivity without saving them. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, renames cards and
 * opens the manual inspect dialog when automatic format detection fails.
 */
package io.tempage.dorycert;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.security.KeyChain;
import android.support.annotation.IdRes;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    static {
        // Runs once, when the class is loaded, so vector drawables referenced from resources work
        // through AppCompat before any instance inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }



    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The four helper fields are static, so every instance shares them and each onCreate replaces
     * them. The receiver and the button handlers always reach the helpers built by the most recent
     * onCreate.
     */
    private static SQLiteDatabase keysDb;
    private static MainCardViewManager cardViewManager;
    private static KeysDbManager keysDbManager;
    private static CertManager certManager;
    /**
     * Handles two actions that this activity registers in onCreate. "keyUpdated" renames one card.
     * "openFileInspectDialog" opens the inspect dialog, which lets the user choose the format by
     * hand.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A keyUpdated broadcast must carry an id. Without a name extra, nothing changes.
            if ( intent.getAction().equals("keyUpdated")) {
                String id = intent.getStringExtra("id");
                if ( id == null )
                    return;
                String name = intent.getStringExtra("name");
                if ( name != null ) {
                    cardViewManager.updateKeyName(id, name);
                }
            } else if ( intent.getAction().equals("openFileInspectDialog")) {
                // The dialog reads from external storage. If the permission is missing, a request
                // is started and the dialog is not shown, so the user must trigger the action
                // again.
                if ( isPermissionGranted() == false )
                    return;

                // The positive button is created with a null listener and replaced in onShow. A
                // failed check then leaves the dialog open instead of closing it automatically.
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_inspect, null);
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setView(dialogLayout)
                        .setTitle(R.string.main_inspect_file)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                final EditText edtKeyPassphrase = (EditText) dialogLayout.findViewById( R.id.keyPassphrase );
                final EditText edtKeyPath = (EditText) dialogLayout.findViewById( R.id.keyPath );
                final RadioButton keyFormatPem = (RadioButton) dialogLayout.findViewById( R.id.keyFormatPem );
                final RadioButton keyFormatDer = (RadioButton) dialogLayout.findViewById( R.id.keyFormatDer );
                final RadioButton keyFormatPkcs12 = (RadioButton) dialogLayout.findViewById( R.id.keyFormatPkcs12 );
                final RadioButton keyTypePrivate = (RadioButton) dialogLayout.findViewById( R.id.keyTypePrivate );
                final RadioButton keyTypeCertificate = (RadioButton) dialogLayout.findViewById( R.id.keyTypeCertificate );
                final RadioGroup rgKeyFormat = (RadioGroup) dialogLayout.findViewById( R.id.keyFormat );
                final RadioGroup rgKeyType = (RadioGroup) dialogLayout.findViewById( R.id.radioGroup );
                // Keeps the inputs consistent with the chosen format. PEM and PKCS#12 can carry a
                // passphrase, so the field is enabled and the type group is hidden. DER needs the
                // user to say whether the file is a private key or a certificate, so the type
                // group is shown and the passphrase field is disabled.
                rgKeyFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                        switch ( checkedId ) {
                            case R.id.keyFormatPem:
                                rgKeyType.setVisibility( View.GONE );
                                edtKeyPassphrase.setEnabled(true);
                                break;
                            case R.id.keyFormatPkcs12:
                                rgKeyType.setVisibility( View.GONE );
                                edtKeyPassphrase.setEnabled(true);
                                break;
                            case R.id.keyFormatDer:
                                rgKeyType.setVisibility( View.VISIBLE );
                                edtKeyPassphrase.setEnabled(false);
                                break;
                        }
                    }
                });
                // Checked only after the listener is attached, so the listener runs once and sets
                // the starting state: type group gone and passphrase enabled.
                keyFormatPem.setChecked(true);

                // The inspect FAB sends the path of the file that failed automatic detection. When
                // there is no path, the field starts at the external storage root.
                String keyPathText = intent.getStringExtra("path");
                if ( keyPathText == null ) {
                    File file = Environment.getExternalStorageDirectory();
                    keyPathText = file.toString();
                }
                edtKeyPath.setText( keyPathText );
                ImageButton btn = (ImageButton)dialogLayout.findViewById(R.id.btnKeyPath);
                // Opens a file browser rooted at external storage. A picked file overwrites the
                // path field, and the user still has to press OK.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File mPath = Environment.getExternalStorageDirectory();
                        FileDialog fileDialog = new FileDialog(MainActivity.this, mPath, null);
                        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                            @Override
                            public void fileSelected(File file) {
                                edtKeyPath.setText( file.getAbsolutePath() );
                            }
                        });
                        fileDialog.showDialog();
                    }
                });

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog_) {
                        Button button = ((AlertDialog)dialog_).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                try {
                                    File file = new File( edtKeyPath.getText().toString() );
                                    String keyPassphraseText = edtKeyPassphrase.getText().toString();
                                    // Rejects missing paths, directories and empty files before
                                    // any read takes place.
                                    if ( file.exists() == false || file.isFile() == false || file.length() == 0) {
                                        Snackbar.make(v, "wrong file.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }
                                    // The limit is 1 * 1024 * 1024 = 1,048,576 bytes. A file of
                                    // exactly that size passes, and one extra byte is rejected.
                                    if ( file.length() > 1 * 1024 * 1024 ) {
                                        Snackbar.make(v, "you can't inspect a file more than 1MB.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }
                                    byte[] fileBytes = FileUtils.readFileToByteArray(file);
                                    ArrayList<Key> keys = new ArrayList<>();

                                    if ( keyFormatPem.isChecked() ) {
                                        // Decodes the bytes with the platform default charset.
                                        // Each PEM block found in the text becomes one Key of type
                                        // UNKNOWN, and every block receives the same typed
                                        // passphrase.
                                        ArrayList<String> pemKeys = CertUtils.splitPems( new String( fileBytes) );
                                        for(int count=0; count<pemKeys.size(); count++) {
                                            Key key = new Key(pemKeys.get(count).getBytes(), Key.KeyFormat.PEM, Key.KeyType.UNKNOWN, keyPassphraseText);
                                            keys.add(key);
                                        }
                                    }
                                    else if ( keyFormatDer.isChecked() ) {
                                        // In DER mode the user picks the type, because a bare DER
                                        // blob is parsed only as the type given here. The
                                        // passphrase is passed as an empty string.
                                        if ( keyTypePrivate.isChecked() ) {
                                            Key key = new Key(fileBytes, Key.KeyFormat.DER, Key.KeyType.PRIVATE, "");
                                            keys.add(key);
                                        }
                                        else if ( keyTypeCertificate.isChecked() ) {
                                            Key key = new Key(fileBytes, Key.KeyFormat.DER, Key.KeyType.CERTIFICATE, "");
                                            keys.add(key);
                                        }
                                        else {
                                            // AssertionError is not an Exception, so neither of
                                            // the catches below intercepts it.
                                            throw new AssertionError("NOT REACHED");
                                        }

                                    }
                                    else if ( keyFormatPkcs12.isChecked() ) {
                                        // The PKCS#12 result replaces the list built above, and it
                                        // may be null.
                                        keys = certManager.loadPkcs12( fileBytes, keyPassphraseText );
                                    }
                                    else {
                                        throw new AssertionError("NOT REACHED");
                                    }
                                    // Keys are only shown, never saved. The dialog closes whether
                                    // or not any key came out of the file.
                                    if ( keys != null && keys.size() > 0 ) {
                                        Intent i = new Intent(getBaseContext(), KeysViewActivity.class);
                                        i.putExtra("keys", keys);
                                        startActivity(i);
                                    }
                                    dialog.dismiss();
                                }
                                catch (IOException e) {
                                    // IOException comes from reading the file. Parse or passphrase
                                    // failures fall through to the general catch, which appends
                                    // the exception message to the Snackbar.
                                    Dory.e( e.getMessage() );
                                    Snackbar.make(v, "unable to open the file.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                                catch (Exception e) {
                                    Dory.e( e.getMessage() );
                                    Snackbar.make(v, "please check passphrase or file.\n" + e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }

                            }
                        });
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Request code that matches the callback in onRequestPermissionsResult back to the request
     * made in isPermissionGranted.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together, but isPermissionGranted checks only the write
     * permission.
     */
    public static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Returns true only if external storage is mounted and the write permission is held. Otherwise
     * it shows a toast or starts the asynchronous permission request and returns false. Callers
     * abort on false; the result arrives later in onRequestPermissionsResult.
     */
    public boolean isPermissionGranted() {

        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals( state ) == false ) {
            Toast.makeText(getApplicationContext(), "External Storage is not ready.", Toast.LENGTH_LONG).show();
            return false;
        }

        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission( MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    MainActivity.this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The handler only reports the outcome and does not resume the action that asked for
        // permission. grantResults[0] is the result for the first requested entry,
        // READ_EXTERNAL_STORAGE.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Access granted. please try again.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Access denied to External Storage.", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    /**
     * Gives package code access to the shared CertManager built in onCreate.
     */
    CertManager getCertManager() {
        return certManager;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The database is opened before the helpers are built, because KeysDbManager and
        // CertManager both receive it.
        KeysDbHelper dbHelper = new KeysDbHelper( getApplicationContext() );
        keysDb = dbHelper.getWritableDatabase();


        // The card manager draws into the same LinearLayout that refreshAllKeys empties. Both
        // other helpers receive it so they can add cards.
        cardViewManager = new MainCardViewManager( MainActivity.this, (LinearLayout)findViewById(R.id.linearLayout) );
        keysDbManager = new KeysDbManager( MainActivity.this, cardViewManager, keysDb );
        certManager = new CertManager( MainActivity.this, cardViewManager, keysDb );

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is cleared after setSupportActionBar, so nothing is shown in the toolbar title
        // slot.
        toolbar.setTitle("");

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // The spinner is stopped at once, and the reload runs synchronously on the UI thread.
        mSwipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeRefreshLayout.setRefreshing( false );
                refreshAllKeys();
            }
        });

        final Spinner spType = (Spinner) findViewById(R.id.spinner);
        final EditText edtFilter = (EditText) findViewById(R.id.nameFilter);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.filter_key_type, R.layout.simple_list_item_1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(adapter);
        // Maps spinner positions 1 to 4 to a key type. Position 0, or any other position, keeps
        // UNKNOWN. The current text of the name filter is applied together with the type, so both
        // conditions are always used as a pair.
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Key.KeyType keyType = Key.KeyType.UNKNOWN;
                switch ( i ) {

                    case 1:
                        keyType = Key.KeyType.PRIVATE;
                        break;
                    case 2:
                        keyType = Key.KeyType.PUBLIC;
                        break;
                    case 3:
                        keyType = Key.KeyType.REQUEST;
                        break;
                    case 4:
                        keyType = Key.KeyType.CERTIFICATE;
                        break;
                }
                cardViewManager.filterByKeyTypeAndName(keyType, edtFilter.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Repeats the spinner mapping so that typing a name filters with the type currently
        // selected. For example, position 4 with the text "web" filters by CERTIFICATE and "web".
        edtFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Key.KeyType keyType = Key.KeyType.UNKNOWN;
                switch ( spType.getSelectedItemPosition() ) {

                    case 1:
                        keyType = Key.KeyType.PRIVATE;
                        break;
                    case 2:
                        keyType = Key.KeyType.PUBLIC;
                        break;
                    case 3:
                        keyType = Key.KeyType.REQUEST;
                        break;
                    case 4:
                        keyType = Key.KeyType.CERTIFICATE;
                        break;
                }
                cardViewManager.filterByKeyTypeAndName( keyType, edtFilter.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        ImageButton nameFilterVisible = (ImageButton)findViewById(R.id.nameFilterVisible);
        // Toggles the name filter. Showing it focuses the field and asks for the keyboard. Hiding
        // it first clears the text, which fires onTextChanged, so the filter is applied again with
        // an empty name before the field disappears.
        nameFilterVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( edtFilter.getVisibility() == View.INVISIBLE ) {
                    edtFilter.setVisibility( View.VISIBLE );
                    edtFilter.requestFocus();

                    // Failures from the input method service are ignored, so the visibility change
                    // still takes effect.
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edtFilter, InputMethodManager.SHOW_IMPLICIT);
                    }
                    catch (Exception e) {
                    }
                }
                else {
                    edtFilter.setText("");
                    edtFilter.setVisibility( View.INVISIBLE );

                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    catch (Exception e) {
                    }

                }
            }
        });


        // The frame's background acts as a dim overlay. Its alpha is 0 (invisible) while the FAB
        // menu is closed.
        final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frame_layout);
        frameLayout.getBackground().setAlpha(0);
        final FloatingActionsMenu fabMenu = (FloatingActionsMenu) findViewById(R.id.fab_menu);
        // When the menu expands, the overlay is raised to alpha 240 of 255 and consumes every
        // touch to collapse the menu. On collapse, the alpha returns to 0 and the listener is
        // removed so touches pass through again.
        fabMenu.setOnFloatingActionsMenuUpdateListener( new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                frameLayout.getBackground().setAlpha(240);
                frameLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        fabMenu.collapse();
                        return true;
                    }
                });
            }

            @Override
            public void onMenuCollapsed() {
                frameLayout.getBackground().setAlpha(0);
                frameLayout.setOnTouchListener( null );
            }
        });


        FloatingActionButton fabAddKey = (FloatingActionButton) findViewById(R.id.fab_new_key);
        // Builds the RSA key dialog. On OK it resolves the key length, generates the pair in the
        // background, then saves both keys and adds their cards.
        fabAddKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabMenu.collapse();

                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_new_rsa_key, null);
                builder.setView( dialogLayout );
                final RadioGroup radioGroup = (RadioGroup) dialogLayout.findViewById(R.id.radioGroup);
                final EditText edtKeyName = (EditText) dialogLayout.findViewById(R.id.keyName);
                final EditText edtKeyLength = (EditText) dialogLayout.findViewById(R.id.keyLength);
                final EditText edtKeyPassphrase = (EditText) dialogLayout.findViewById(R.id.keyPassphrase);

                final Spinner spCipher = (Spinner) dialogLayout.findViewById(R.id.cipher);
                // Create an ArrayAdapter using the string array and a default spinner layout
                final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(MainActivity.this,
                        R.array.cipher, android.R.layout.simple_spinner_item);
                // Apply the adapter to the spinner
                spCipher.setAdapter(adapter);

                // Preselects "aes-256-cbc" if the cipher array contains it. Otherwise the spinner
                // keeps its default first entry.
                for(int i=0;i<adapter.getCount();i++){
                    if ( adapter.getItem(i).toString().equals("aes-256-cbc") ) {
                        spCipher.setSelection( i );
                        break;
                    }
                }

                builder.setTitle( R.string.pick_length );
                builder.setMessage( R.string.pick_length_message );
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        // Starts at 0 so a custom value that fails to parse stays 0 and is
                        // rejected by the range check below.
                        int keyLength = 0;

                        switch ( radioGroup.getCheckedRadioButtonId() ) {
                            case R.id.option4096:
                                keyLength = 4096;
                                break;
                            case R.id.option2048:
                                keyLength = 2048;
                                break;
                            case R.id.option1024:
                                keyLength = 1024;
                                break;
                            case R.id.option512:
                                keyLength = 512;
                                break;
                            case R.id.optionCustom:
                                try {
                                    // Non-numeric input, such as "abc", throws here. The exception
                                    // is swallowed, so keyLength stays 0.
                                    keyLength = Integer.parseInt(edtKeyLength.getText().toString() );
                                }
                                catch (Exception e) {
                                }
                                break;
                            default:
                                throw new AssertionError("unknown key length");
                        }

                        // Accepts only 1 to 10239 bits. A custom value of 10240 or more, or 0 or
                        // less, shows "wrong key length" and generates nothing.
                        if ( keyLength <= 0 || keyLength >= 10240 ) {
                            Snackbar.make(v, "wrong key length.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            return;
                        }
                        // Cipher and passphrase are captured as final values before the task
                        // starts, because the background code cannot read the dialog's views.
                        final String cipher = spCipher.getSelectedItem().toString();
                        final String passphrase = edtKeyPassphrase.getText().toString();
                        // Indeterminate progress dialog. It is dismissed in onPostExecute, whether
                        // generation succeeded or failed.
                        final ProgressDialog loading = ProgressDialog.show( MainActivity.this,
                                getResources().getString(R.string.rsa_keys),
                                getResources().getString(R.string.rsa_keys_generating),
                                true
                        );

                        // doInBackground runs off the UI thread, and onPostExecute runs back on
                        // it. A null result is the failure signal between them.
                        new AsyncTask<Integer, Void, Bundle>() {
                            @Override
                            protected Bundle doInBackground(Integer... integer) {
                                int keyLength = integer[0];
                                Bundle keys = new Bundle();
                                try {
                                    // Passes the requested size in the Bundle under "kbits". The
                                    // same Bundle is given to generateKeyPair and then returned,
                                    // so whatever that call stores in it reaches onPostExecute.
                                    keys.putInt("kbits", keyLength);
                                    // Cipher and passphrase are added only when a passphrase was
                                    // typed. An empty passphrase leaves both keys out of the
                                    // Bundle.
                                    if ( !passphrase.isEmpty() ) {
                                        keys.putString("cipher", cipher);
                                        keys.putString("passphrase", passphrase);
                                    }
                                    Cert.getInstance().generateKeyPair( keys );
                                }
                                catch ( final Exception e ) {
                                    // A Snackbar must be shown from the UI thread, so the error is
                                    // posted there. Returning null then makes onPostExecute stop
                                    // after closing the progress dialog.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Snackbar.make(v, "unable to create the key. \n" + e.getMessage(), Snackbar.LENGTH_LONG)
                                                    .setAction("Action", null).show();
                                        }
                                    });
                                    Dory.e(e.toString());
                                    return null;
                                }

                                return keys;
                            }

                            @Override
                            protected void onPostExecute(Bundle keys) {
                                loading.dismiss();
                                if ( keys == null )
                                    return;

                                // The name is read when generation finishes. Both keys of the pair
                                // get this same name.
                                String name = edtKeyName.getText().toString();

                                // insert private key
                                Key privateKey = null;
                                Key publicKey = null;

                                // Both inserts share one transaction and one timestamp. If the
                                // public key insert fails, setTransactionSuccessful is skipped and
                                // endTransaction rolls back the private key insert as well.
                                keysDb.beginTransaction();
                                try {
                                    Date now = new Date();
                                    privateKey = new Key(Key.KeyType.PRIVATE, keys);
                                    privateKey.setName(name);
                                    // Marked protected exactly when a passphrase was given. This
                                    // matches whether a cipher and passphrase were placed in the
                                    // Bundle.
                                    privateKey.setIsProtected( !passphrase.isEmpty() );
                                    // A negative result from saveToDB counts as a failed insert
                                    // and is turned into an exception, so the catch below reports
                                    // it.
                                    if ( privateKey.saveToDB(keysDb, now) < 0 ) {
                                        throw new Exception("Unable to insert the private key.");
                                    }

                                    publicKey = new Key(Key.KeyType.PUBLIC, keys);
                                    publicKey.setName(name);
                                    if ( publicKey.saveToDB(keysDb, now) < 0 ) {
                                        throw new Exception("Unable to insert the public key.");
                                    }
                                    keysDb.setTransactionSuccessful();
                                } catch (Exception e) {
                                    // The card step below checks publicKey, so clearing it here
                                    // stops cards from being added after any failure. This
                                    // includes a failure that happens after the private key was
                                    // built.
                                    publicKey = null;
                                    Snackbar.make(v, "unable to create the key. " + e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    Dory.e(e.toString());
                                }
                                // Called on both paths. Without the successful mark, it discards
                                // every insert made in this transaction.
                                keysDb.endTransaction();

                                // Cards are added only after the commit, private key first and
                                // then public key.
                                if ( publicKey != null && privateKey != null ) {
                                    cardViewManager.addCardView(privateKey);
                                    cardViewManager.addCardView(publicKey);
                                }

                            }
                        }.execute(keyLength);
                    }
                });
                builder.setNegativeButton( R.string.cancel, null );

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        FloatingActionButton fabImportPemKey = (FloatingActionButton) findViewById(R.id.fab_import_pem_text);
        // Opens a dialog for pasting PEM text.
        fabImportPemKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();

                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_import_pem_key, null);
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setView(dialogLayout)
                        .setTitle(R.string.pem_key_text)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                final EditText keysName = (EditText) dialogLayout.findViewById( R.id.keyName );
                final EditText keysText = (EditText) dialogLayout.findViewById( R.id.keys );
                keysText.setHorizontallyScrolling( true );
                keysText.requestFocus();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog_) {
                        Button button = ((AlertDialog)dialog_).getButton(AlertDialog.BUTTON_POSITIVE);
                        // The name and text are read at each press of OK. Parsing and saving are
                        // left to CertManager, which also receives the dialog and its layout.
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                certManager.parseMultiplePemsAndSave( MainActivity.this, keysText.getText().toString(), keysName.getText().toString(), dialogLayout, dialog );
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
        FloatingActionButton fabImportFile = (FloatingActionButton) findViewById(R.id.fab_import_file);
        fabImportFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();

                // Without storage access, the import dialog does not open.
                if ( isPermissionGranted() == false )
                    return;

                View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_import, null);
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setView(dialogLayout)
                        .setTitle(R.string.main_import_file)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                final EditText edtKeysName = (EditText) dialogLayout.findViewById( R.id.keyName );
                final EditText edtKeyPassphrase = (EditText) dialogLayout.findViewById( R.id.keyPassphrase );
                final EditText edtKeyPath = (EditText) dialogLayout.findViewById( R.id.keyPath );
                final RadioButton keyFormatPem = (RadioButton) dialogLayout.findViewById( R.id.keyFormatPem );
                final RadioButton keyFormatDer = (RadioButton) dialogLayout.findViewById( R.id.keyFormatDer );
                final RadioButton keyFormatPkcs12 = (RadioButton) dialogLayout.findViewById( R.id.keyFormatPkcs12 );
                final RadioButton keyTypePrivate = (RadioButton) dialogLayout.findViewById( R.id.keyTypePrivate );
                final RadioButton keyTypeCertificate = (RadioButton) dialogLayout.findViewById( R.id.keyTypeCertificate );
                final RadioGroup rgKeyFormat = (RadioGroup) dialogLayout.findViewById( R.id.keyFormat );
                final RadioGroup rgKeyType = (RadioGroup) dialogLayout.findViewById( R.id.radioGroup );
                // Same format handling as in the inspect dialog: DER shows the key-type choice and
                // disables the passphrase field.
                rgKeyFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                        switch ( checkedId ) {
                            case R.id.keyFormatPem:
                                rgKeyType.setVisibility( View.GONE );
                                edtKeyPassphrase.setEnabled(true);
                                break;
                            case R.id.keyFormatPkcs12:
                                rgKeyType.setVisibility( View.GONE );
                                edtKeyPassphrase.setEnabled(true);
                                break;
                            case R.id.keyFormatDer:
                                rgKeyType.setVisibility( View.VISIBLE );
                                edtKeyPassphrase.setEnabled(false);
                                break;
                        }
                    }
                });
                keyFormatPem.setChecked(true);

                // The path field starts at the external storage root, because this dialog receives
                // no path from a broadcast.
                File file = Environment.getExternalStorageDirectory();
                edtKeyPath.setText(file.toString());
                ImageButton btn = (ImageButton)dialogLayout.findViewById(R.id.btnKeyPath);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        File mPath = Environment.getExternalStorageDirectory();
                        FileDialog fileDialog = new FileDialog(MainActivity.this, mPath, null);
                        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                            @Override
                            public void fileSelected(File file) {
                                edtKeyPath.setText( file.getAbsolutePath() );
                            }
                        });
                        fileDialog.showDialog();
                    }
                });

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog_) {
                        Button button = ((AlertDialog)dialog_).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                try {
                                    File file = new File( edtKeyPath.getText().toString() );
                                    String keyPassphraseText = edtKeyPassphrase.getText().toString();
                                    String keysNameText = edtKeysName.getText().toString();
                                    // Skip duplicates decides the policy below for any key whose
                                    // insert fails.
                                    Switch skipDuplicates = (Switch) dialogLayout.findViewById(R.id.skipDuplicates);
                                    boolean bSkipDuplicates = skipDuplicates.isChecked();

                                    if ( file.exists() == false || file.isFile() == false || file.length() == 0) {
                                        Snackbar.make(v, "wrong file.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }
                                    // Same 1,048,576-byte limit as in inspect, checked before the
                                    // whole file is read into memory.
                                    if ( file.length() > 1 * 1024 * 1024 ) {
                                        Snackbar.make(v, "you can't import a file more than 1MB file.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }
                                    byte[] fileBytes = FileUtils.readFileToByteArray(file);
                                    ArrayList<Key> keys = new ArrayList<Key>();
                                    if ( keyFormatPem.isChecked() ) {
                                        ArrayList<String> pemKeys = CertUtils.splitPems( new String( fileBytes) );
                                        for(int i=0; i<pemKeys.size(); i++) {
                                            Key key = new Key(pemKeys.get(i).getBytes(), Key.KeyFormat.PEM, Key.KeyType.UNKNOWN, keyPassphraseText);
                                            keys.add(key);
                                        }
                                    }
                                    else if ( keyFormatDer.isChecked() ) {
                                        if ( keyTypePrivate.isChecked() ) {
                                            // DER keys here use the constructor without a
                                            // passphrase argument. Inspect passes an empty string
                                            // instead.
                                            Key key = new Key(fileBytes, Key.KeyFormat.DER, Key.KeyType.PRIVATE);
                                            keys.add(key);
                                        }
                                        else if ( keyTypeCertificate.isChecked() ) {
                                            Key key = new Key(fileBytes, Key.KeyFormat.DER, Key.KeyType.CERTIFICATE);
                                            keys.add(key);
                                        }
                                        else {
                                            throw new AssertionError("NOT REACHED");
                                        }

                                    }
                                    else if ( keyFormatPkcs12.isChecked() ) {
                                        // Replaces the list with the PKCS#12 contents. Every key
                                        // inside gets the same name in the save loop below.
                                        keys = certManager.loadPkcs12( fileBytes, keyPassphraseText );
                                    }
                                    else {
                                        throw new AssertionError("NOT REACHED");
                                    }
                                    // All keys from one file share one timestamp and one
                                    // transaction, so a failed import leaves no partial rows
                                    // unless failed rows are skipped.
                                    Date now = new Date();
                                    keysDb.beginTransaction();
                                    try {
                                        // Each key is named with the typed text and then inserted.
                                        for(int i = 0; i<keys.size(); i++) {
                                            Key key = keys.get(i);
                                            key.setName(keysNameText);
                                            if ( key.saveToDB(keysDb, now) < 0) {
                                                // A negative insert result is treated as a
                                                // duplicate. Example: keys [A, B, C] where B fails
                                                // with skipping on. B is removed, i goes from 1 to 0
                                                // and then back to 1, so C is still saved and only A
                                                // and C get cards.
                                                if (bSkipDuplicates) {
                                                    // step back so the element shifted into this slot is not skipped
                                                    keys.remove(i);
                                                    i--;
                                                    continue;
                                                }
                                                // With skipping off, the return leaves the try
                                                // without setTransactionSuccessful. The finally
                                                // block then rolls back every key already inserted
                                                // from this file, and the dialog stays open.
                                                Snackbar.make(v, "unable to save. Please check duplicates.", Snackbar.LENGTH_LONG)
                                                        .setAction("Action", null).show();
                                                return;
                                            }
                                        }
                                        keysDb.setTransactionSuccessful();
                                    }
                                    finally {
                                        // Runs on normal exit, on return and on any exception, so
                                        // the transaction is always ended.
                                        keysDb.endTransaction();
                                    }

                                    // Only keys whose rows were committed reach this loop, because
                                    // skipped duplicates were removed from the list above.
                                    for(int i=0; i<keys.size(); i++){
                                        Key key = keys.get(i);
                                        cardViewManager.addCardView(key);
                                    }
                                    dialog.dismiss();
                                }
                                catch (IOException e) {
                                    Dory.e( e.getMessage() );
                                    Snackbar.make(v, "unable to open the file.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                                catch (Exception e) {
                                    Dory.e( e.getMessage() );
                                    Snackbar.make(v, "please check passphrase or file.\n" + e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }

                            }
                        });
                    }
                });
                dialog.show();
            }
        });

        FloatingActionButton fabInspectFile = (FloatingActionButton) findViewById(R.id.fab_inspect_file);
        // Inspects a picked file without asking for its format. If no format yields keys, the
        // manual inspect dialog opens for the same path.
        fabInspectFile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fabMenu.collapse();

                if ( isPermissionGranted() == false )
                    return;

                File mPath = Environment.getExternalStorageDirectory();
                FileDialog fileDialog = new FileDialog(MainActivity.this, mPath, null);
                fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                    @Override
                    public void fileSelected(File file) {
                        // These checks run in the file listener, after a file is picked, with the
                        // same limits as the dialogs.
                        if ( file.exists() == false || file.isFile() == false || file.length() == 0) {
                            Snackbar.make(v, "wrong file.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            return;
                        }
                        if ( file.length() > 1 * 1024 * 1024 ) {
                            Snackbar.make(v, "you can't inspect a file more than 1MB.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            return;
                        }

                        try {
                            byte[] fileBytes = FileUtils.readFileToByteArray(file);
                            ArrayList<Key> keys = new ArrayList<Key>();
                            // Tracks whether the latest parse attempt succeeded. Each later
                            // attempt runs only while no earlier one has succeeded.
                            boolean bContinue = true;

                            try {
                                // PEM is tried first with no passphrase. If splitting finds no
                                // blocks and nothing throws, this attempt still counts as a
                                // success with an empty list. The DER and PKCS#12 attempts are
                                // then skipped, and the file goes to the manual dialog.
                                ArrayList<String> pemKeys = CertUtils.splitPems( new String( fileBytes) );
                                for(int i=0; i<pemKeys.size(); i++) {
                                    Key key = new Key(pemKeys.get(i).getBytes(), Key.KeyFormat.PEM, Key.KeyType.UNKNOWN, "");
                                    keys.add(key);
                                }
                                bContinue = true;
                            }
                            catch (Exception e) {
                                bContinue = false;
                            }

                            if ( bContinue == false ) {
                                try {
                                    // Next the whole file is tried as a DER private key, and if
                                    // that fails, as a DER certificate.
                                    Key key = new Key(fileBytes, Key.KeyFormat.DER, Key.KeyType.PRIVATE);
                                    keys.add(key);
                                    bContinue = true;
                                }
                                catch (Exception e) {
                                    bContinue = false;
                                }
                            }

                            if ( bContinue == false ) {
                                try {
                                    Key key = new Key(fileBytes, Key.KeyFormat.DER, Key.KeyType.CERTIFICATE);
                                    keys.add(key);
                                    bContinue = true;
                                }
                                catch (Exception e) {
                                    bContinue = false;
                                }
                            }

                            if ( bContinue == false ) {
                                try {
                                    // The last attempt is PKCS#12 with an empty passphrase, so
                                    // protected files fall through to the manual dialog, where a
                                    // passphrase can be typed.
                                    keys = certManager.loadPkcs12( fileBytes, "" );
                                    bContinue = true;
                                }
                                catch (Exception e) {
                                    bContinue = false;
                                }
                            }

                            // A file is shown only when some attempt succeeded and produced at
                            // least one key. A null or empty list falls through to the manual
                            // dialog.
                            if ( bContinue && keys != null && keys.size() > 0 ) {
                                Intent i = new Intent(getBaseContext(), KeysViewActivity.class);
                                i.putExtra("keys", keys);
                                startActivity(i);
                                return;
                            }


                            // Hands the path to this activity's own receiver, which opens the
                            // inspect dialog with the path already filled in.
                            Intent intent = new Intent("openFileInspectDialog");
                            intent.putExtra("path", file.getAbsolutePath());
                            sendBroadcast(intent);

                        }
                        catch (IOException e) {
                            Dory.e( e.getMessage() );
                            Snackbar.make(v, "unable to open the file.", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                        catch (Exception e) {
                            Dory.e( e.getMessage() );
                            Snackbar.make(v, "please check passphrase or file.\n" + e.getMessage(), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                });
                fileDialog.showDialog();

            }
        });
        FloatingActionButton fabPassphraseFinder = (FloatingActionButton) findViewById(R.id.fab_passphrase_finder);
        // Opens PassphraseFinderActivity after closing the FAB menu.
        fabPassphraseFinder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.collapse();
                Intent intent = new Intent(getBaseContext(), PassphraseFinderActivity.class);
                startActivity(intent);
            }
        });

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        TextView opensource = (TextView)findViewById(R.id.opensource);
        opensource.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), OpensourceActivity.class);
                startActivity(intent);
            }
        });

        // Draws the cards before the receiver is registered, so card updates by broadcast always
        // apply to a populated list.
        refreshAllKeys();

        // Both actions are plain strings, so a broadcast with either action reaches this receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("keyUpdated");
        intentFilter.addAction("openFileInspectDialog");
        registerReceiver(mMessageReceiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the list from scratch. Every card view is removed first so reloaded keys are not
     * shown twice, and then one card is added per key read from the database. Any failure is
     * reported in a Snackbar on the window's root view.
     */
    private void refreshAllKeys() {
        LinearLayout rootLayout = (LinearLayout) findViewById(R.id.linearLayout);

        try {
            rootLayout.removeAllViews();

            ArrayList<Key> keys = keysDbManager.retrieveAllKeys();
            for (Key key : keys) {
                cardViewManager.addCardView( key );
            }

        }
        catch (Exception e) {
            Dory.e(e.getMessage());
            View view = this.getWindow().getDecorView().getRootView();
            Snackbar.make(view, "unable to get data from db. " + e.getMessage(), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        FloatingActionsMenu fabMenu = (FloatingActionsMenu) findViewById(R.id.fab_menu);
        // Back first closes an open drawer, then an expanded FAB menu. Only when neither is open
        // does it fall through to the default behaviour.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else if ( fabMenu.isExpanded() ) {
            fabMenu.collapse();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Lists the system's CA certificates in SystemCertificatesActivity.
        if (id == R.id.nav_view_ca_certificates_in_android) {
            Intent intent = new Intent(getBaseContext(), SystemCertificatesActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.nav_show_ca_certificates_in_android) {
            // The trusted-credentials screen is reached through an implicit action string. If no
            // activity handles it, the exception is caught and the user is pointed to the in-app
            // list.
            try {
                startActivity( new Intent("com.android.settings.TRUSTED_CREDENTIALS_USER") );
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), "unable to open com.android.settings.TRUSTED_CREDENTIALS_USER\nuse 'Display Android CA details' instead.", Toast.LENGTH_LONG).show();
            }
        }
        else if ( id == R.id.nav_install_ca_certificate_from_sdcard) {
            // KeyChain.createInstallIntent opens the system installer for certificates and keys.
            startActivity( KeyChain.createInstallIntent() );
        }
        else if (id == R.id.nav_reset_all_certificates_in_android) {
            // Sends the credentials reset action to the system. This launch is not wrapped in a
            // try block.
            startActivity( new Intent("com.android.credentials.RESET") );
        }

        // The drawer closes and true is returned for every item, including ids that match no
        // branch.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
