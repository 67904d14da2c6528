/*
 * Builds one card per stored key inside a vertical layout and connects each card's buttons to
 * dialogs that act on that key's row in the SQLite "keys" table. The context, layout, database and
 * type filter are static fields, so the constructor must run before any card is added, and every
 * listener reads whichever values are current when it fires. addCardView skips ids it already
 * shows, inflates the layout for the key's type and lets a type helper add extra buttons:
 * private-key cards get request, sign and passphrase actions, certificate cards get install, and
 * public-key and request cards get none. It then wires the shared View, Remove and Export buttons.
 * Each action reads the row again by id, hands inputs to the Cert singleton in a Bundle and takes
 * the results back from that same Bundle.
 */
package io.tempage.dorycert;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.security.KeyChain;
import android.support.annotation.IdRes;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.ThemedSpinnerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Every field is static, so a second instance replaces the context, layout and database that the
 * listeners of already created cards will use.
 */
public class MainCardViewManager {

    /**
     * Cast to MainActivity by the export permission check and by the folder picker, so those paths
     * need this context to be that activity.
     */
    private static Context context;
    /**
     * Each child is expected to be a CardView with a keyId TextView. The duplicate check, the
     * remove handler, updateKeyName and the filter all cast the child and match on that label's
     * text.
     */
    private static LinearLayout linearLayout;
    /**
     * Writable handle shared by all card actions. Reads and writes go to the "keys" table by its
     * id, type and public_id columns.
     */
    private static SQLiteDatabase keysDb;

    /**
     * UNKNOWN means no type filter. filterByKeyTypeAndName sets it and addCardView reads it, so a
     * card added later follows the last type chosen. The name part of the filter is not stored and
     * is not applied to later cards.
     */
    private static Key.KeyType currentTypeFilter = Key.KeyType.UNKNOWN;

    /**
     * Must run before addCardView or any other method, because they all use the static context,
     * layout and database without checking them.
     */
    public MainCardViewManager (Context context, LinearLayout linearLayout) {

        this.context = context;
        this.linearLayout = linearLayout;

        // The helper is local. Only the database it opens is kept, in the static keysDb.
        KeysDbHelper mKeysDbHelper = new KeysDbHelper(context);
        this.keysDb = mKeysDbHelper.getWritableDatabase();
    }


    /**
     * Appends a card for key unless the layout already shows one with the same id, and returns
     * quietly in that case. The id must not be null, and the type must be PRIVATE, PUBLIC, REQUEST
     * or CERTIFICATE. Any other type, UNKNOWN included, throws AssertionError before anything is
     * added. The listeners created here hold on to key and keyId for the life of the card.
     */
    public void addCardView(final Key key) {

        String keyId = key.getId();

        // A null id would make the duplicate check and the remove lookup meaningless, so this
        // fails fast with an AssertionError.
        if (keyId == null) {
            throw new AssertionError("keyId is null");
        }

        // Linear scan over all cards on each add. It compares against the displayed keyId label,
        // which only works because every card's label is set from key.getId() further down.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            CardView cv = (CardView) linearLayout.getChildAt(i);

            String id = ((TextView)cv.findViewById(R.id.keyId)).getText().toString();
            if (keyId.equals(id)) {
                return;
            }
        }

        /**
         * inflate
         */
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = null;
        // Each type has its own layout. All four must contain keyId, keyName, length, keyView,
        // keyRemove and keyExport, because the shared code below looks these up on every card.
        if (key.getType() == Key.KeyType.PRIVATE) {
            view = inflater.inflate(R.layout.card_key_private, null);
            addCardViewPrivateKey(view, key);
        } else if (key.getType() == Key.KeyType.PUBLIC) {
            view = inflater.inflate(R.layout.card_key_public, null);
            addCardViewPublicKey(view, key);
        } else if (key.getType() == Key.KeyType.REQUEST) {
            view = inflater.inflate(R.layout.card_key_request, null);
            addCardViewRequest(view, key);
        } else if (key.getType() == Key.KeyType.CERTIFICATE) {
            view = inflater.inflate(R.layout.card_key_certificate, null);
            addCardViewCertificate(view, key);
        } else {
            throw new AssertionError("unknown key type.");
        }

        // The tag holds the KeyType enum constant. filterByKeyTypeAndName compares the tag to a
        // type with ==, which is correct because each enum constant is a single instance.
        view.setTag(key.getType());

        // Example: with the filter set to CERTIFICATE, a new PRIVATE card is set GONE and a new
        // CERTIFICATE card is set VISIBLE. With UNKNOWN the card keeps the visibility from its
        // layout.
        if (currentTypeFilter != Key.KeyType.UNKNOWN) {
            if (currentTypeFilter == key.getType()) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }


        /**
         * cardview
         */
        ((TextView)view.findViewById(R.id.keyId)).setText(key.getId());
        ((TextView)view.findViewById(R.id.keyName)).setText(key.getName());
        ((TextView)view.findViewById(R.id.length)).setText(String.valueOf(key.getLength()));

        /**
         * View
         */
        Button btnView = (Button)view.findViewById(R.id.keyView);
        btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainCardViewManager.context, KeyViewActivity.class);
                // Only the id is passed, so the target activity must load everything else about
                // the key from that id.
                intent.putExtra("id", key.getId());
                MainCardViewManager.context.startActivity(intent);
            }
        });

        /**
         * Remove
         */
        Button btnRemove = (Button)view.findViewById(R.id.keyRemove);
        // Remove asks for confirmation first. setCancelable(false) stops the back key and outside
        // taps from closing the dialog, so the user must pick Yes or No.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainCardViewManager.context);

                builder.setMessage("Do you want to remove?")
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The row is deleted before the card is removed. If no card
                                // carries this id, only the database changes. The search stops at
                                // the first match because addCardView never adds a second card
                                // with the same id.
                                keysDb.delete("keys", "id = ?", new String[]{keyId});

                                for(int i=0; i< linearLayout.getChildCount(); i++) {

                                    View cardView = linearLayout.getChildAt(i);
                                    TextView keyIdText = (TextView)cardView.findViewById(R.id.keyId);
                                    String id = keyIdText.getText().toString();

                                    if (id.equals(keyId)) {
                                        linearLayout.removeView(cardView);
                                        break;
                                    }
                                }
                            }
                        })
                        .setNegativeButton("No", null);

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        /**
         * Export
         */
        Button btnExport = (Button)view.findViewById(R.id.keyExport);
        // Export: checks permission, reloads the row, groups stored certificates for the chain
        // spinners, sets up the format dialog, and writes the file when OK is pressed.
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                MainActivity activity = (MainActivity)MainCardViewManager.context;
                // When MainActivity reports no permission the handler just returns, and nothing
                // else is shown to the user here.
                if (activity.isPermissionGranted() == false) {
                    return;
                }

                /**
                 * get cursor
                 */
                Cursor cur = keysDb.rawQuery("select * from keys where id = ?", new String[]{keyId});
                // Reads the key's data again from the database by id, not from the Key object.
                // Anything other than exactly one row counts as a failure and the cursor is closed
                // before returning.
                if ((cur == null) || (cur.getCount() != 1)) {
                    if (cur != null) cur.close();

                    Snackbar.make(linearLayout, "unable to get key data from db.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                /**
                 * init values
                 */
                cur.moveToFirst();
                // Type, public id, name, protection flag and data come from the row. The type
                // picks the title, the enabled formats and the export branch; the public id splits
                // the certificate lists below.
                Key.KeyType keyType = Key.KeyType.fromInteger(cur.getInt(cur.getColumnIndex("type")));
                String publicId = cur.getString(cur.getColumnIndex("public_id"));
                String keyName = cur.getString(cur.getColumnIndex("name"));
                // A value of 1 means the stored key is passphrase protected. Only then is the
                // passphrase box enabled, so for other keys the box stays disabled and its text is
                // sent as it is.
                final int isProtected = cur.getInt(cur.getColumnIndex("protected"));
                final byte[] keyData = cur.getBlob(cur.getColumnIndex("data"));
                // The values were copied out of the cursor above, so it can be closed before the
                // dialog is built.
                if (cur.isClosed() == false) cur.close();

                /**
                 * certificate list
                 */
                final List<Map<String, String>> certificateRows = new ArrayList<Map<String, String>>();
                // certificateRows will hold certificates whose public_id equals this key's public
                // id. additionalCertificateRows holds every other certificate and feeds the
                // extra-certificate spinner.
                final List<Map<String, String>> additionalCertificateRows = new ArrayList<Map<String, String>>();

                // Every certificate row, of any key, ordered by public_id. The type column is
                // compared with the enum's integer value passed as a string argument.
                Cursor cur2 = keysDb.query(
                        "keys", null,"type= ?", new String[]{ String.valueOf(Key.KeyType.CERTIFICATE.getValue())}, null, null,"public_id");

                if ((cur2 != null) && (cur2.moveToFirst() == true)) {

                    // A blank entry goes first in both lists, so position 0 means no certificate.
                    // Its "certificate" value is "", which the OK handler skips. It is added only
                    // when at least one certificate exists; with none, both lists stay empty and
                    // the spinners have no selected item, which the OK handler treats as "".
                    Map<String, String> blankItem = new Hashtable<String, String>();
                    blankItem.put("id", "");
                    blankItem.put("name", "");
                    blankItem.put("note", "");
                    blankItem.put("certificate", "");
                    certificateRows.add(blankItem);
                    additionalCertificateRows.add(blankItem);

                    do {
                        Map<String, String> item = new Hashtable<String, String>();
                        item.put("id", cur2.getString(cur2.getColumnIndex("id")));
                        item.put("name", cur2.getString(cur2.getColumnIndex("name")));
                        // Hashtable rejects null values, so a missing note is stored as "". This
                        // also keeps the dropdown from showing "null".
                        item.put("note", (cur2.getString(cur2.getColumnIndex("note")) == null) ? "" : cur2.getString(cur2.getColumnIndex("note")));
                        item.put("publicId", cur2.getString(cur2.getColumnIndex("public_id")));
                        // The certificate blob is turned into text with the platform's default
                        // charset, and that text is later appended to exports or passed to Cert.
                        item.put("certificate", new String(cur2.getBlob(cur2.getColumnIndex("data"))));

                        // Example: a private key with public id P. A certificate with public_id P
                        // goes into certificateRows; one with public_id Q goes into the additional
                        // list. For a CERTIFICATE key its own row matches itself, but that list's
                        // spinner is hidden for certificates.
                        if (publicId.equals(item.get("publicId")) == true) {
                            certificateRows.add(item);
                        } else {
                            additionalCertificateRows.add(item);
                        }
                    } while(cur2.moveToNext() == true);
                }
                // Closed whether or not any rows were found.
                if ((cur2 != null) && (cur2.isClosed() == false)) cur2.close();


                /**
                 * inflate
                 */
                LayoutInflater inflater = (LayoutInflater) MainCardViewManager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = inflater.inflate(R.layout.dialog_export, null);

                // Final so the format listener, the folder picker and the OK handler below can
                // read these views.
                final EditText edtPassphrase = (EditText) dialogView.findViewById(R.id.keyPassphrase);
                final EditText edtNewPassphrase = (EditText) dialogView.findViewById(R.id.keyNewPassphrase);
                final EditText edtKeyPath = (EditText) dialogView.findViewById(R.id.keyPath);
                final EditText edtFileName = (EditText) dialogView.findViewById(R.id.keyFileName);
                final EditText edtPkcs12Name = (EditText) dialogView.findViewById(R.id.keyPkcs12Name);
                final RadioGroup rdoFormat = (RadioGroup) dialogView.findViewById(R.id.keyFormat);
                final RadioButton rdoPem = (RadioButton) dialogView.findViewById(R.id.keyFormatPem);
                final RadioButton rdoDer = (RadioButton) dialogView.findViewById(R.id.keyFormatDer);
                final RadioButton rdoPkcs12 = (RadioButton) dialogView.findViewById(R.id.keyFormatPkcs12);
                final View pkcs12Section = dialogView.findViewById(R.id.sectionPkcs12);
                final View certificateSection = dialogView.findViewById(R.id.sectionCertificates);
                final Spinner spCertificate = (Spinner) dialogView.findViewById(R.id.certificate);
                final Spinner spAdditionalCertificates = (Spinner) dialogView.findViewById(R.id.additionalCertificates);

                /**
                 * if key is protected, need passphrase
                 */
                edtPassphrase.setEnabled((isProtected == 1));

                /**
                 * set file name
                 */
                rdoFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                        // Strips at most one of each known suffix, testing them in this fixed
                        // order, then adds the suffix for the chosen format and type. Example:
                        // name "server.key.pem" loses ".pem", then ".key", giving "server", and
                        // PEM export of a private key names the file "server.key". The listener is
                        // registered before PEM is checked below, so that first check runs it and
                        // fills in the initial file name.
                        String fileName = keyName;

                        if (fileName.endsWith(".p12")) { fileName = fileName.substring(0, fileName.length() - 4); }
                        if (fileName.endsWith(".pfx")) { fileName = fileName.substring(0, fileName.length() - 4); }
                        if (fileName.endsWith(".der")) { fileName = fileName.substring(0, fileName.length() - 4); }
                        if (fileName.endsWith(".pem")) { fileName = fileName.substring(0, fileName.length() - 4); }

                        if (fileName.endsWith(".key")) {fileName = fileName.substring(0, fileName.length() - 4);}
                        if (fileName.endsWith(".pub")) {fileName = fileName.substring(0, fileName.length() - 4);}
                        if (fileName.endsWith(".csr")) {fileName = fileName.substring(0, fileName.length() - 4);}
                        if (fileName.endsWith(".crt")) {fileName = fileName.substring(0, fileName.length() - 4);}

                        switch (checkedId) {

                            // PEM clears the PKCS#12 passphrase, hides the PKCS#12 fields and
                            // shows the certificate section, so chain certificates can be appended
                            // after the key.
                            case R.id.keyFormatPem:
                                edtNewPassphrase.setText("");
                                pkcs12Section.setVisibility(View.GONE);
                                certificateSection.setVisibility(View.VISIBLE);

                                if (keyType == Key.KeyType.PRIVATE) {
                                    edtFileName.setText(fileName + ".key");
                                } else if (keyType == Key.KeyType.PUBLIC) {
                                    edtFileName.setText(fileName + ".pub");
                                } else if (keyType == Key.KeyType.REQUEST) {
                                    edtFileName.setText(fileName + ".csr");
                                } else if (keyType == Key.KeyType.CERTIFICATE) {
                                    edtFileName.setText(fileName + ".crt");
                                }

                                break;

                            // DER resets both chain spinners to their first entry, the blank one,
                            // before hiding them. A chain picked under another format is then not
                            // carried over if the user switches back. Only private keys and
                            // certificates get a new file name here.
                            case R.id.keyFormatDer:
                                edtNewPassphrase.setText("");
                                pkcs12Section.setVisibility(View.GONE);
                                spCertificate.setSelection(0);
                                spAdditionalCertificates.setSelection(0);
                                certificateSection.setVisibility(View.GONE);

                                if (keyType == Key.KeyType.PRIVATE) {
                                    edtFileName.setText(fileName + ".key.der");
                                } else if (keyType == Key.KeyType.CERTIFICATE) {
                                    edtFileName.setText(fileName + ".crt.der");
                                }
                                break;

                            // PKCS#12 shows the new-passphrase and bundle-name fields and keeps
                            // the certificate section visible. Every key type gets the ".p12"
                            // suffix.
                            case R.id.keyFormatPkcs12:
                                pkcs12Section.setVisibility(View.VISIBLE);
                                certificateSection.setVisibility(View.VISIBLE);
                                edtFileName.setText(fileName + ".p12");
                                break;
                        }
                    }
                });

                /**
                 * set default value.
                 */
                rdoPem.setChecked(true);
                // The default folder is the external storage root. The user can type a different
                // path or pick one with the button below.
                edtKeyPath.setText(Environment.getExternalStorageDirectory().toString());

                /**
                 * Spinner
                 */
                switch (keyType) {

                    // Private keys and certificates may use all three formats; public keys and
                    // requests may use PEM only. Only PRIVATE fills both spinners and CERTIFICATE
                    // fills the additional one, so other types leave spinners without an adapter
                    // and their selection reads as "" at OK.
                    case PRIVATE:
                        rdoPem.setEnabled(true);
                        rdoDer.setEnabled(true);
                        rdoPkcs12.setEnabled(true);

                        // Both spinners show the collapsed id and name from MyAdapter, and the
                        // note in the dropdown.
                        MyAdapter adapter = new MyAdapter(v.getContext(), certificateRows);
                        spCertificate.setAdapter(adapter);

                        MyAdapter adapter2 = new MyAdapter(v.getContext(), additionalCertificateRows);
                        spAdditionalCertificates.setAdapter(adapter2);

                        break;

                    case PUBLIC:
                        rdoPem.setEnabled(true);
                        rdoDer.setEnabled(false);
                        rdoPkcs12.setEnabled(false);
                        pkcs12Section.setVisibility(View.GONE);
                        certificateSection.setVisibility(View.GONE);
                        break;

                    case REQUEST:
                        rdoPem.setEnabled(true);
                        rdoDer.setEnabled(false);
                        rdoPkcs12.setEnabled(false);
                        pkcs12Section.setVisibility(View.GONE);
                        certificateSection.setVisibility(View.GONE);
                        break;

                    case CERTIFICATE:
                        rdoPem.setEnabled(true);
                        rdoDer.setEnabled(true);
                        rdoPkcs12.setEnabled(true);

                        // A certificate is itself the exported data, so the matching-certificate
                        // spinner and its title are hidden. That spinner has no adapter, so its
                        // selection reads as "".
                        spCertificate.setVisibility(View.GONE);
                        dialogView.findViewById(R.id.certificateTitle).setVisibility(View.GONE);

                        MyAdapter adapter3 = new MyAdapter(v.getContext(), additionalCertificateRows);
                        spAdditionalCertificates.setAdapter(adapter3);
                        break;
                }

                /**
                 * key path
                 */
                ImageButton btnKeyPath = (ImageButton) dialogView.findViewById(R.id.btnKeyPath);
                // Opens a directory picker that starts at the storage root, not at the current
                // path text. The chosen directory replaces the path field. FileDialog needs the
                // context cast to MainActivity.
                btnKeyPath.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File mPath = Environment.getExternalStorageDirectory();
                        FileDialog fileDialog = new FileDialog((MainActivity)MainCardViewManager.context, mPath);
                        fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
                            @Override
                            public void directorySelected(File directory) {
                                edtKeyPath.setText(directory.getAbsolutePath());
                            }
                        });
                        fileDialog.setSelectDirectoryOption(true);
                        fileDialog.showDialog();
                    }
                });

                /**
                 * AlertDialog
                 */
                AlertDialog.Builder builder = new AlertDialog.Builder(MainCardViewManager.context)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null);

                // The positive button is built with a null listener and replaced in onShow, so
                // pressing OK does not close the dialog by itself. It stays open after errors and
                // closes only at the dismiss call after a successful write.
                final AlertDialog alertDialog = builder.create();

                // The title depends on the key type. It is set after create(), so it overrides any
                // title from the builder.
                switch (keyType) {
                    case PRIVATE:
                        alertDialog.setTitle(R.string.dialog_export_private);
                        break;
                    case PUBLIC:
                        alertDialog.setTitle(R.string.dialog_export_public);
                        break;
                    case REQUEST:
                        alertDialog.setTitle(R.string.dialog_export_request);
                        break;
                    case CERTIFICATE:
                        alertDialog.setTitle(R.string.dialog_export_certificate);
                        break;
                }

                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        // The button exists only once the dialog is shown, which is why its click
                        // handler is attached here and not before show().
                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The selected item is one of the row Maps. A null selection (no
                                // adapter or an empty list) and the blank first entry both give
                                // "", which tells the branches below to leave that part out.
                                String certificate = (spCertificate.getSelectedItem() == null) ?
                                        "" : (String) ((Map)spCertificate.getSelectedItem()).get("certificate");

                                String certificateAuthority = (spAdditionalCertificates.getSelectedItem() == null) ?
                                        "" : (String) ((Map)spAdditionalCertificates.getSelectedItem()).get("certificate");

                                try {

                                    /**
                                     * output file
                                     */
                                    String fullPath = edtKeyPath.getText().toString() + "/" + edtFileName.getText().toString();
                                    // The path is the folder text, a slash and the file name.
                                    // Example: "/storage/emulated/0" and "server.key" give
                                    // "/storage/emulated/0/server.key". Each format branch fills
                                    // the in-memory buffer before anything is written.
                                    File file = new File(fullPath);
                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                                    // PEM writes the stored key data, then the selected matching
                                    // certificate, then the selected additional certificate, each
                                    // as bytes in the default charset. Nothing is added between
                                    // the parts. Example: key plus a CA certificate gives a
                                    // two-block file.
                                    if (rdoPem.isChecked() == true) {

                                        // parsed only for its checks; the stored data is written as is
                                        new Key(keyData, Key.KeyFormat.PEM, Key.KeyType.UNKNOWN, edtPassphrase.getText().toString());
                                        outputStream.write(keyData);

                                        if (!certificate.isEmpty()) {
                                            outputStream.write(certificate.getBytes());
                                        }

                                        if (!certificateAuthority.isEmpty()) {
                                            outputStream.write(certificateAuthority.getBytes());
                                        }

                                    } else if (rdoDer.isChecked() == true) {

                                        // DER asks Cert to parse the PEM text with getEncoded set,
                                        // then reads the result from the same Bundle:
                                        // "privateKeyEncoded" for a private key,
                                        // "certificateEncoded" for a certificate. The chain is not
                                        // included in DER output.
                                        Bundle args = new Bundle();

                                        if (keyType == Key.KeyType.PRIVATE) {

                                            args.putString("privateKey", new String(keyData));
                                            args.putString("passphrase", edtPassphrase.getText().toString());
                                            args.putBoolean("getEncoded", true);
                                            Cert.getInstance().loadPrivateKey(args);
                                            outputStream.write(args.getByteArray("privateKeyEncoded"));

                                        } else if (keyType == Key.KeyType.CERTIFICATE) {

                                            args.putString("certificate", new String(keyData));
                                            args.putBoolean("getEncoded", true);
                                            Cert.getInstance().loadCertificate(args);

                                            outputStream.write(args.getByteArray("certificateEncoded"));

                                        } else {
                                            // Public keys and requests have DER disabled above. If
                                            // reached, this returns with nothing written and the
                                            // dialog still open.
                                            return;
                                        }

                                    } else if (rdoPkcs12.isChecked() == true) {

                                        // The PKCS#12 password and bundle name apply to both
                                        // supported types. Each type calls loadPrivateKey with
                                        // getPkcs12 set and reads the bundle bytes from "pkcs12"
                                        // in the same Bundle.
                                        Bundle args = new Bundle();
                                        args.putString("newPassphrase", edtNewPassphrase.getText().toString());
                                        args.putString("pkcs12Name", edtPkcs12Name.getText().toString());

                                        if (keyType == Key.KeyType.PRIVATE) {

                                            args.putString("privateKey", new String(keyData));
                                            args.putString("passphrase", edtPassphrase.getText().toString());

                                            // The matching certificate is optional. The blank
                                            // entry gives "", so the bundle is built without it.
                                            // At most one extra certificate is placed in the
                                            // "certificateAuthorities" list.
                                            if (!certificate.isEmpty()) {
                                                args.putString("certificate", certificate);
                                            }

                                            if (!certificateAuthority.isEmpty()) {
                                                ArrayList<String> ca = new ArrayList<String>();
                                                ca.add(certificateAuthority);
                                                args.putStringArrayList("certificateAuthorities", ca);
                                            }

                                            args.putBoolean("getPkcs12", true);
                                            Cert.getInstance().loadPrivateKey(args);

                                            outputStream.write(args.getByteArray("pkcs12"));

                                        } else if (keyType == Key.KeyType.CERTIFICATE) {

                                            // For a certificate the private key is passed as an
                                            // empty string, and the certificate text goes under
                                            // "certificate" together with any chosen extra
                                            // certificate.
                                            args.putString("privateKey", "");
                                            args.putString("certificate", new String(keyData));

                                            if (!certificateAuthority.isEmpty()) {
                                                ArrayList<String> ca = new ArrayList<String>();
                                                ca.add(certificateAuthority);
                                                args.putStringArrayList("certificateAuthorities", ca);
                                            }

                                            args.putBoolean("getPkcs12", true);
                                            Cert.getInstance().loadPrivateKey(args);

                                            outputStream.write(args.getByteArray("pkcs12"));

                                        } else {
                                            return;
                                        }
                                    } else {
                                        // Reached only when no format button is checked. Nothing
                                        // is written and the dialog stays open.
                                        return;
                                    }

                                    // Reached only when a format branch made output, which only
                                    // now replaces the file; the success message shows the full
                                    // path.
                                    FileUtils.writeByteArrayToFile(file, outputStream.toByteArray());
                                    Snackbar.make(linearLayout, "exported to " + fullPath, Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();

                                } catch (Exception e) {

                                    // Any failure while parsing, inside Cert, or while writing
                                    // lands here. The message is shown on the dialog's own view
                                    // and the early return keeps the dialog open so the user can
                                    // correct the input.
                                    e.printStackTrace();
                                    Snackbar.make(dialogView, "unable to write. " + e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    return;
                                }

                                // Reached only after the file is written and the success message
                                // is shown.
                                dialog.dismiss();
                            }
                        });
                    }
                });
                alertDialog.show();


            }
        });

        // Cards are appended at the end, so they appear in the order addCardView was called.
        linearLayout.addView(view);
    }

    /**
     * Adds the private-key actions: create a request, sign a request and reset the passphrase.
     * Each action reads the key data from the database at click time, so it sees the effect of a
     * reset done earlier on the same card.
     */
    private void addCardViewPrivateKey(View view, Key key) {

        final String keyId = key.getId();
        // The sign dialog compares this public id with the chosen request's to tell self-signing
        // from issuing a certificate for another key.
        final String keyPublicId = key.getPublicId();

        /**
         * new request
         */
        Button btnCreateRequest = (Button)view.findViewById(R.id.keyCreateRequest);
        // Create-request dialog: collects subject fields, digest and extensions, asks Cert to
        // build the request, saves it as a REQUEST key and adds its card.
        btnCreateRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                LayoutInflater layoutInflater = (LayoutInflater) MainCardViewManager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = layoutInflater.inflate(R.layout.dialog_new_rsa_csr, null);

                final EditText edtPassphrase = (EditText) dialogView.findViewById(R.id.keyPassphrase);
                // INVISIBLE hides the box but keeps its space in the layout. Its text is still
                // sent at OK, so an unprotected key sends an empty passphrase.
                if (key.getIsProtected() == true) {
                    edtPassphrase.setVisibility(View.VISIBLE);
                } else {
                    edtPassphrase.setVisibility(View.INVISIBLE);
                }

                final EditText edtKeyName = (EditText) dialogView.findViewById(R.id.keyName);
                final EditText edtCountryName = (EditText) dialogView.findViewById(R.id.countryName);
                final EditText edtStateOrProvinceName = (EditText) dialogView.findViewById(R.id.stateOrProvinceName);
                final EditText edtLocalityName = (EditText) dialogView.findViewById(R.id.localityName);
                final EditText edtOrganizationName = (EditText) dialogView.findViewById(R.id.organizationName);
                final EditText edtOrganizationalUnitName = (EditText) dialogView.findViewById(R.id.organizationalUnitName);
                final EditText edtCommonName = (EditText) dialogView.findViewById(R.id.commonName);
                final EditText edtEmailAddress = (EditText) dialogView.findViewById(R.id.emailAddress);


                final Spinner spDigest = (Spinner) dialogView.findViewById(R.id.digest);
                // Digest names come from the csr_digest array. "sha256" is selected when present;
                // otherwise the spinner keeps its first entry.
                ArrayAdapter<CharSequence> adapterDigest = ArrayAdapter.createFromResource(MainCardViewManager.context, R.array.csr_digest, android.R.layout.simple_spinner_item);
                spDigest.setAdapter(adapterDigest);
                for (int i = 0; i < adapterDigest.getCount(); i++) {
                    String item = adapterDigest.getItem(i).toString();
                    if (item.equals("sha256")) {
                        spDigest.setSelection(i);
                        break;
                    }
                }

                final EditText edtExtensions = (EditText) dialogView.findViewById(R.id.extensions);
                // Default extensions text in OpenSSL config form. The user may edit it, and the
                // trimmed text is sent unchanged.
                String extensions = "# Extensions to add to a certificate request\n";
                extensions += "basicConstraints = CA:FALSE\n";
                extensions += "keyUsage = nonRepudiation, digitalSignature, keyEncipherment";
                edtExtensions.setText(extensions);
                edtExtensions.setHorizontallyScrolling(true);


                AlertDialog.Builder builder = new AlertDialog.Builder(MainCardViewManager.context)
                        .setView(dialogView)
                        .setTitle(R.string.dialog_new_rsa_csr)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null);

                // The positive button has a null listener here and gets its handler in onShow, so
                // failed checks leave the dialog open.
                final AlertDialog dlgAlert = builder.create();
                dlgAlert.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                // All subject fields are trimmed, so a value of only spaces counts
                                // as empty and is left out.
                                String keyName = edtKeyName.getText().toString().trim();
                                String countryName = edtCountryName.getText().toString().trim();
                                String stateOrProvinceName = edtStateOrProvinceName.getText().toString().trim();
                                String localityName = edtLocalityName.getText().toString().trim();
                                String organizationName = edtOrganizationName.getText().toString().trim();
                                String organizationalUnitName = edtOrganizationalUnitName.getText().toString().trim();
                                String commonName = edtCommonName.getText().toString().trim();
                                String emailAddress = edtEmailAddress.getText().toString().trim();

                                /**
                                 * check C
                                 */
                                if ((!countryName.isEmpty()) && (countryName.length() != 2)) {

                                    // Country must be empty or exactly two characters. Example:
                                    // "KR" passes, "KOR" is rejected and focus moves to that
                                    // field. Only the length is checked.
                                    Snackbar.make(view, "countryName(C) must be 2 length.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    edtCountryName.requestFocus();
                                    return;
                                }

                                /**
                                 * args
                                 */
                                Bundle args = new Bundle();
                                // Only non-empty subject fields go into the Bundle, so an absent
                                // key means that part of the subject is left out.
                                if (countryName.isEmpty() == false) {
                                    args.putString("countryName", countryName);
                                }
                                if (stateOrProvinceName.isEmpty() == false) {
                                    args.putString("stateOrProvinceName", stateOrProvinceName);
                                }
                                if (localityName.isEmpty() == false) {
                                    args.putString("localityName", localityName);
                                }
                                if (organizationName.isEmpty() == false) {
                                    args.putString("organizationName", organizationName);
                                }
                                if (organizationalUnitName.isEmpty() == false) {
                                    args.putString("organizationalUnitName", organizationalUnitName);
                                }
                                if (commonName.isEmpty() == false) {
                                    args.putString("commonName", commonName);
                                }
                                if (emailAddress.isEmpty() == false) {
                                    args.putString("emailAddress", emailAddress);
                                }
                                String extensions = edtExtensions.getText().toString().trim();
                                // The digest is read as displayed, for example "sha256", and
                                // passed to Cert by name.
                                String digest = spDigest.getSelectedItem().toString();

                                // The passphrase is always put, as "" when the box is hidden or
                                // blank, so Cert always finds the key.
                                args.putString("passphrase", edtPassphrase.getText().toString());
                                args.putString("extensions", extensions);
                                args.putString("digest", digest);


                                /**
                                 * Create
                                 */
                                try {

                                    /**
                                     * get key values
                                     */
                                    Cursor cur = keysDb.rawQuery("select * from keys where id = ?", new String[]{keyId});
                                    // Reads the current key data from the database by id. A
                                    // missing row reports an error and leaves the dialog open.
                                    if ((cur == null) || (cur.getCount() != 1)) {
                                        if (cur != null) cur.close();

                                        Snackbar.make(view, "unable to get the key data from db.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }

                                    cur.moveToFirst();
                                    byte[] keyData  = cur.getBlob(cur.getColumnIndex("data"));
                                    cur.close();
                                    // The private key text joins the subject fields in args.
                                    // generateRequest then works on this Bundle, and new
                                    // Key(REQUEST, args) below reads the same Bundle, so both
                                    // steps must use this one object, in this order.
                                    args.putString("privateKey", new String(keyData));

                                    /**
                                     * Create
                                     */
                                    Cert.getInstance().generateRequest(args);

                                } catch (Exception e) {

                                    Snackbar.make(view, "unable to create csr.\n" + e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    Dory.e(e.toString());
                                    return;
                                }


                                /**
                                 * Save to db
                                 */
                                try {

                                    /**
                                     * Key
                                     */
                                    Key key = new Key(Key.KeyType.REQUEST , args);
                                    // The typed name, possibly "", is set on the new request
                                    // before saving.
                                    key.setName(keyName);

                                    // A negative result from saveToDB means nothing was stored.
                                    // The dialog stays open with a hint about duplicates.
                                    if (key.saveToDB(keysDb) < 0) {

                                        Snackbar.make(view, "Unable to save. Please check duplicates.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }

                                    /**
                                     * Add card view
                                     */
                                    addCardView(key);

                                    // Closed only after the request is saved and its card added.
                                    // addCardView skips it if a card with that id already exists.
                                    dialog.dismiss();

                                } catch (Exception e) {

                                    // Errors from building or saving the Key are logged and shown,
                                    // and the dialog stays open.
                                    Dory.e(e.getMessage());
                                    Snackbar.make(view, e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        });
                    }
                });
                dlgAlert.show();
            }

        });


        final Button btnSignRequest = (Button)view.findViewById(R.id.keySignRequest);
        // Sign-request dialog: picks a stored request, decides self-signed or issued by this key,
        // checks serial, days and issuer, asks Cert to sign, then saves the certificate as a new
        // key with its own card.
        btnSignRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // One Bundle per opening of the dialog, shared by the request spinner, which sets
                // "isSelfSigned", and the OK handler. Keys put during an earlier OK press stay in
                // it unless they are set again.
                final Bundle args = new Bundle();

                LayoutInflater layoutInflater = (LayoutInflater) MainCardViewManager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = layoutInflater.inflate(R.layout.dialog_new_rsa_crt, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainCardViewManager.context)
                        .setView(dialogView)
                        .setTitle(R.string.dialog_new_rsa_crt)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null);

                // Created before the spinner listener is attached because that listener changes
                // this dialog's title.
                final AlertDialog dialog = builder.create();

                // Hidden but still read at OK, so an unprotected key sends an empty passphrase.
                final EditText edtPassphrase = (EditText) dialogView.findViewById(R.id.keyPassphrase);
                if (key.getIsProtected() == true) {
                    edtPassphrase.setVisibility(View.VISIBLE);
                } else {
                    edtPassphrase.setVisibility(View.INVISIBLE);
                }

                final EditText edtKeyName = (EditText) dialogView.findViewById(R.id.keyName);
                final EditText edtSerial = (EditText) dialogView.findViewById(R.id.serial);
                final EditText edtDays = (EditText) dialogView.findViewById(R.id.days);
                final EditText edtExtensions = (EditText) dialogView.findViewById(R.id.extensions);
                edtExtensions.setHorizontallyScrolling(true);

                /**
                 * Certificate list
                 */
                final List<Map<String, String>> certificateList = new ArrayList<Map<String, String>>();

                // Issuer certificates are loaded only when a request from another key is chosen,
                // into certificateList.
                final Spinner spCertificate = (Spinner) dialogView.findViewById(R.id.certificate);

                /**
                 * CSR list
                 */
                final List<Map<String, String>> csrList = new ArrayList<Map<String, String>>();

                // Lists every stored request of any key, ordered by public_id.
                Cursor cur = keysDb.query(
                        "keys", null,"type= ?", new String[]{ String.valueOf(Key.KeyType.REQUEST.getValue())}, null, null,"public_id");

                if ((cur != null) && (cur.moveToFirst() == true)) {

                    do {
                        Map<String, String> item = new Hashtable<String, String>();
                        item.put("id", cur.getString(cur.getColumnIndex("id")));
                        item.put("name", cur.getString(cur.getColumnIndex("name")));
                        item.put("note", (cur.getString(cur.getColumnIndex("note")) == null) ? "" : cur.getString(cur.getColumnIndex("note")));
                        item.put("publicId", cur.getString(cur.getColumnIndex("public_id")));
                        item.put("request", new String(cur.getBlob(cur.getColumnIndex("data"))));
                        // The bit length is kept in the row Map, but MyAdapter shows only the id,
                        // the name and the note.
                        item.put("kbits", String.valueOf(cur.getInt(cur.getColumnIndex("length"))));

                        csrList.add(item);

                    } while(cur.moveToNext() == true);
                }
                if ((cur != null) && (cur.isClosed() == false)) cur.close();

                // Setting a non-empty adapter makes the Spinner select the first request and call
                // onItemSelected, so the title, the extensions text and "isSelfSigned" are set
                // before the user touches anything.
                MyAdapter adapter = new MyAdapter(v.getContext(), csrList);

                Spinner spCsr = (Spinner) dialogView.findViewById(R.id.csr);
                spCsr.setAdapter(adapter);
                spCsr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        Map<String, String> item = (Map)parent.getItemAtPosition(position);

                        // Example: this key has public id P. A request with public_id P is the
                        // key's own request, so the certificate is self-signed with CA extensions.
                        // A request with public_id Q is signed by this key as issuer, which needs
                        // a certificate whose public_id is P.
                        if (keyPublicId.equals(item.get("publicId"))) {
                            // Shows the self-signed title. The issuer spinner is made invisible
                            // and the OK handler skips the issuer check because of this flag.
                            args.putBoolean("isSelfSigned", true);
                            dialog.setTitle(R.string.dialog_new_rsa_crt_self_signed);

                            /**
                             * Extensions
                             */
                            String extensions = "";
                            // CA-style defaults. In this config text only the lines not starting
                            // with # take effect: subject and authority key identifiers, and
                            // basicConstraints marked critical with CA:true.
                            extensions += "## // OpenSSL_1_1_1a/apps/openssl.cnf\n";
                            extensions += "# Extensions for a typical CA\n";
                            extensions += "# PKIX recommendation.\n";
                            extensions += "\n";
                            extensions += "subjectKeyIdentifier=hash\n";
                            extensions += "authorityKeyIdentifier=keyid:always,issuer\n";
                            extensions += "basicConstraints = critical,CA:true\n";
                            extensions += "\n";
                            extensions += "# Key usage: this is typical for a CA certificate. However since it will\n";
                            extensions += "# prevent it being used as an test self-signed certificate it is best\n";
                            extensions += "# left out by default.\n";
                            extensions += "# keyUsage = cRLSign, keyCertSign\n";
                            extensions += "\n";
                            extensions += "# Some might want this also\n";
                            extensions += "# nsCertType = sslCA, emailCA\n";
                            extensions += "\n";
                            extensions += "# Include email address in subject alt name: another PKIX recommendation\n";
                            extensions += "# subjectAltName=email:copy\n";
                            extensions += "# Copy issuer details\n";
                            extensions += "# issuerAltName=issuer:copy\n";
                            extensions += "\n";
                            extensions += "# DER hex encoding of an extension: beware experts only!\n";
                            extensions += "# obj=DER:02:03\n";
                            extensions += "# Where 'obj' is a standard or added object\n";
                            extensions += "# You can even override a supported extension:\n";
                            extensions += "# basicConstraints= critical, DER:30:03:01:01:FF";
                            // Replaces whatever the user typed, each time a request is selected.
                            edtExtensions.setText(extensions);

                            /**
                             * Issuer Certification
                             */
                            spCertificate.setVisibility(View.INVISIBLE);
                        } else {
                            args.putBoolean("isSelfSigned", false);
                            // Issuing for another key: the normal title, end-entity defaults and a
                            // visible issuer spinner.
                            dialog.setTitle(R.string.dialog_new_rsa_crt);

                            /**
                             * Extensions
                             */
                            String extensions = "";
                            // End-entity defaults. The lines not starting with # set CA:FALSE, an
                            // nsComment, and subject and authority key identifiers.
                            extensions += "## // OpenSSL_1_1_1a/apps/openssl.cnf\n";
                            extensions += "# These extensions are added when 'ca' signs a request.\n";
                            extensions += "\n";
                            extensions += "# This goes against PKIX guidelines but some CAs do it and some software\n";
                            extensions += "# requires this to avoid interpreting an end user certificate as a CA.\n";
                            extensions += "\n";
                            extensions += "basicConstraints=CA:FALSE\n";
                            extensions += "\n";
                            extensions += "# Here are some examples of the usage of nsCertType. If it is omitted\n";
                            extensions += "# the certificate can be used for anything *except* object signing.\n";
                            extensions += "\n";
                            extensions += "# This is OK for an SSL server.\n";
                            extensions += "# nsCertType\t\t\t= server\n";
                            extensions += "\n";
                            extensions += "# For an object signing certificate this would be used.\n";
                            extensions += "# nsCertType = objsign\n";
                            extensions += "\n";
                            extensions += "# For normal client use this is typical\n";
                            extensions += "# nsCertType = client, email\n";
                            extensions += "\n";
                            extensions += "# and for everything including object signing:\n";
                            extensions += "# nsCertType = client, email, objsign\n";
                            extensions += "\n";
                            extensions += "# This is typical in keyUsage for a client certificate.\n";
                            extensions += "# keyUsage = nonRepudiation, digitalSignature, keyEncipherment\n";
                            extensions += "\n";
                            extensions += "# This will be displayed in Netscape's comment listbox.\n";
                            extensions += "nsComment\t\t\t= \"OpenSSL Generated Certificate\"\n";
                            extensions += "\n";
                            extensions += "# PKIX recommendations harmless if included in all certificates.\n";
                            extensions += "subjectKeyIdentifier=hash\n";
                            extensions += "authorityKeyIdentifier=keyid,issuer\n";
                            extensions += "\n";
                            extensions += "# This stuff is for subjectAltName and issuerAltname.\n";
                            extensions += "# Import the email address.\n";
                            extensions += "# subjectAltName=email:copy\n";
                            extensions += "# An alternative to produce certificates that aren't\n";
                            extensions += "# deprecated according to PKIX.\n";
                            extensions += "# subjectAltName=email:move\n";
                            extensions += "\n";
                            extensions += "# Copy subject details\n";
                            extensions += "# issuerAltName=issuer:copy\n";
                            extensions += "\n";
                            extensions += "#nsCaRevocationUrl\t\t= http://www.domain.dom/ca-crl.pem\n";
                            extensions += "#nsBaseUrl\n";
                            extensions += "#nsRevocationUrl\n";
                            extensions += "#nsRenewalUrl\n";
                            extensions += "#nsCaPolicyUrl\n";
                            extensions += "#nsSslServerName\n";
                            extensions += "\n";
                            extensions += "# This is required for TSA certificates.\n";
                            extensions += "# extendedKeyUsage = critical,timeStamping";
                            edtExtensions.setText(extensions);

                            /**
                             * Issuer Certification
                             */
                            spCertificate.setVisibility(View.VISIBLE);
                            // The issuer list is rebuilt on each non-self selection. It holds only
                            // certificates whose public_id equals this key's, meaning certificates
                            // for the signing key. A fresh adapter is set, so the selection
                            // returns to the first entry.
                            certificateList.clear();

                            // Filters by both type and public id, with the enum's integer value
                            // and keyPublicId as string arguments.
                            Cursor cur = keysDb.query(
                                    "keys", null,"type= ? and public_id= ?", new String[]{ String.valueOf(Key.KeyType.CERTIFICATE.getValue()), keyPublicId}, null, null,"public_id");

                            if ((cur != null) && (cur.moveToFirst() == true)) {

                                do {
                                    Map<String, String> certItem = new Hashtable<String, String>();
                                    certItem.put("id", cur.getString(cur.getColumnIndex("id")));
                                    certItem.put("name", cur.getString(cur.getColumnIndex("name")));
                                    certItem.put("note", (cur.getString(cur.getColumnIndex("note")) == null) ? "" : cur.getString(cur.getColumnIndex("note")));
                                    certItem.put("publicId", cur.getString(cur.getColumnIndex("public_id")));
                                    certItem.put("certificate", new String(cur.getBlob(cur.getColumnIndex("data"))));
                                    certItem.put("kbits", String.valueOf(cur.getInt(cur.getColumnIndex("length"))));

                                    certificateList.add(certItem);

                                } while(cur.moveToNext() == true);
                            }
                            if ((cur != null) && (cur.isClosed() == false)) cur.close();

                            MyAdapter certAdapter = new MyAdapter(v.getContext(), certificateList);

                            spCertificate.setAdapter(certAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

                final Spinner spDigest = (Spinner) dialogView.findViewById(R.id.digest);
                // Same digest list and "sha256" default as the request dialog.
                ArrayAdapter<CharSequence> adapterDigest = ArrayAdapter.createFromResource(MainCardViewManager.context, R.array.csr_digest, android.R.layout.simple_spinner_item);
                spDigest.setAdapter(adapterDigest);
                for (int i = 0; i < adapterDigest.getCount(); i++) {
                    String item = adapterDigest.getItem(i).toString();
                    if (item.equals("sha256")) {
                        spDigest.setSelection(i);
                        break;
                    }
                }


                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        // The handler is attached once the dialog is shown, so checks below can
                        // keep it open. Checks run in order: request chosen, serial, days, and
                        // issuer when not self-signed.
                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Name, serial and days are trimmed before they are checked.
                                String keyName = edtKeyName.getText().toString().trim();
                                String serial = edtSerial.getText().toString().trim();
                                String days = edtDays.getText().toString().trim();

                                /**
                                 * check that a csr is selected
                                 */
                                if (spCsr.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {

                                    // Reached when there are no stored requests, since an empty
                                    // Spinner has no valid position.
                                    Snackbar.make(view, "set csr", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    spCsr.requestFocus();
                                    return;
                                }

                                /**
                                 * check serial
                                 */
                                try {

                                    // Serial must parse as an int and be zero or more. Example:
                                    // "12" passes, "-1" fails, and "abc" or "3000000000" fail
                                    // because Integer.valueOf throws, which the same catch
                                    // handles.
                                    if ((serial.isEmpty()) || (Integer.valueOf(serial) < 0)) {

                                        throw new Exception("");
                                    }
                                } catch (Exception e) {

                                    Snackbar.make(view, "wrong serial", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    edtSerial.requestFocus();
                                    return;
                                }

                                /**
                                 * check days
                                 */
                                try {

                                    // Days must parse as an int above zero. Example: "365" passes,
                                    // "0" fails. The value is parsed again when it is put into
                                    // args.
                                    if ((days.isEmpty()) || (Integer.valueOf(days) <= 0)) {
                                        throw new Exception("");
                                    }
                                } catch (Exception e) {

                                    Snackbar.make(view, "wrong days", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    edtDays.requestFocus();
                                    return;
                                }

                                // Bundle.getBoolean defaults to false, so a missing flag is
                                // treated as signing with an issuer.
                                if (args.getBoolean("isSelfSigned") == false) {

                                    /**
                                     * check certificate
                                     */
                                    if (spCertificate.getSelectedItemPosition() == AdapterView.INVALID_POSITION) {

                                        // Reached when no certificate for this key exists, so the
                                        // issuer list is empty.
                                        Snackbar.make(view, "select Issuer Certificate", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        spCertificate.requestFocus();
                                        return;
                                    }
                                }


                                /**
                                 * args
                                 */
                                args.putString("passphrase", edtPassphrase.getText().toString());
                                // Days is passed as an int, while serial is passed as the trimmed
                                // text that was already checked.
                                args.putInt("days", Integer.valueOf(days));
                                args.putString("serial", serial);

                                String extensions = edtExtensions.getText().toString().trim();
                                String digest = spDigest.getSelectedItem().toString();
                                // The request PEM text comes from the selected row Map under
                                // "request".
                                String selectedCsr = (String)((Map)spCsr.getSelectedItem()).get("request");
                                args.putString("request", selectedCsr);

                                /**
                                 * selected issuer certificate
                                 */
                                if (args.getBoolean("isSelfSigned") == false) {

                                    String selectedCert = (String) ((Map) spCertificate.getSelectedItem()).get("certificate");
                                    // Passed only when not self-signed. It is the selected issuer
                                    // certificate's PEM text.
                                    args.putString("issuerCertificate", selectedCert);
                                }


                                // The extensions text is trimmed and passed as typed. The digest
                                // is passed by name.
                                args.putString("extensions", extensions);
                                args.putString("digest", digest);

                                try {

                                    /**
                                     * get key values
                                     */
                                    Cursor cur = keysDb.rawQuery("select * from keys where id = ?", new String[]{keyId});
                                    // Reads the private key again by id so a passphrase reset
                                    // since the card was created is taken into account.
                                    if ((cur == null) || (cur.getCount() != 1)) {
                                        if (cur != null) cur.close();

                                        Snackbar.make(view, "unable to get key data from db.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }

                                    cur.moveToFirst();

                                    byte[] keyData = cur.getBlob(cur.getColumnIndex("data"));
                                    cur.close();
                                    args.putString("privateKey", new String(keyData));

                                    // signRequest works on args, and new Key(CERTIFICATE, args)
                                    // below reads the same Bundle, so the signing step must come
                                    // first.
                                    Cert.getInstance().signRequest(args);


                                } catch (Exception e) {

                                    Snackbar.make(view, "unable to sign the csr.\n" + e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    Dory.e(e.toString());
                                    return;
                                }


                                /**
                                 * Save to db
                                 */
                                try {

                                    /**
                                     * Key
                                     */
                                    Key key = new Key(Key.KeyType.CERTIFICATE, args);
                                    // The typed name, possibly "", is set before saving.
                                    key.setName(keyName);

                                    // A negative result means nothing was saved. The dialog stays
                                    // open with a duplicate hint.
                                    if (key.saveToDB(keysDb) < 0) {

                                        Snackbar.make(view, "Unable to save. Please check duplicates.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }

                                    /**
                                     * Add card view
                                     */
                                    addCardView(key);
                                    // Closed only after the certificate is saved and its card
                                    // added.
                                    dialog.dismiss();

                                } catch (Exception e) {
                                    Snackbar.make(view, e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                        });
                    }
                });
                dialog.show();
            }
        }); // sign request


        Button btnReset = (Button)view.findViewById(R.id.keyResetPassphrase);
        // Passphrase reset: re-encrypts the private key under a new passphrase and cipher, then
        // updates the row and the in-memory Key.
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {

                LayoutInflater layoutInflater = (LayoutInflater) MainCardViewManager.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View dialogView = layoutInflater.inflate(R.layout.dialog_reset_rsa_key_passphrase, null);

                final EditText edtPassphrase = (EditText) dialogView.findViewById(R.id.keyPassphrase);
                final EditText edtNewPassphrase = (EditText) dialogView.findViewById(R.id.keyNewPassphrase);
                final EditText edtNewPassphrase2 = (EditText) dialogView.findViewById(R.id.keyNewPassphrase2);
                final Spinner spCipher = (Spinner) dialogView.findViewById(R.id.cipher);
                // Cipher names come from the cipher array. "aes-256-cbc" is selected when present.
                ArrayAdapter<CharSequence> adapterCipher = ArrayAdapter.createFromResource(MainCardViewManager.context, R.array.cipher, android.R.layout.simple_spinner_item);
                spCipher.setAdapter(adapterCipher);
                for (int i = 0; i < adapterCipher.getCount(); i++) {
                    String cipher = adapterCipher.getItem(i).toString();
                    if (cipher.equals("aes-256-cbc")) {
                        spCipher.setSelection(i);
                        break;
                    }
                }


                // Shown only for protected keys. A hidden box still sends its text, usually "", as
                // the old passphrase.
                if (key.getIsProtected() == true) {
                    edtPassphrase.setVisibility(View.VISIBLE);
                } else {
                    edtPassphrase.setVisibility(View.INVISIBLE);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MainCardViewManager.context)
                        .setView(dialogView)
                        .setTitle(R.string.dialog_reset_rsa_key_passphrase)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(android.R.string.cancel, null);

                // The OK handler is attached in onShow so a mismatch or failure keeps the dialog
                // open.
                final AlertDialog dlgAlert = builder.create();
                dlgAlert.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {

                            public void onClick(View okButtonView) {

                                Bundle args = new Bundle();
                                // Read before the checks, because the spinner always has an item
                                // from the resource array.
                                String cipher = spCipher.getSelectedItem().toString();
                                String newPassphrase1 = edtNewPassphrase.getText().toString();
                                String newPassphrase2 = edtNewPassphrase2.getText().toString();

                                /**
                                 * 확인
                                 */
                                if (newPassphrase1.equals(newPassphrase2) == false) {

                                    // Both new entries must match exactly, with no trimming. Two
                                    // empty entries match, which makes the key unprotected:
                                    // protected is stored as 0.
                                    Snackbar.make(okButtonView, "please check new passphrase.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    return;
                                }

                                /**
                                 * args
                                 */
                                args.putString("passphrase", edtPassphrase.getText().toString());
                                // The old and new passphrases and the cipher name go to Cert, with
                                // the current key text added below.
                                args.putString("newPassphrase", edtNewPassphrase.getText().toString());
                                args.putString("cipher", cipher);


                                /**
                                 * Create
                                 */
                                try {

                                    /**
                                     * get key values
                                     */
                                    Cursor cur = keysDb.rawQuery("select * from keys where id = ?", new String[]{keyId});
                                    // Reads the current key data by id. A missing row reports an
                                    // error and the dialog stays open.
                                    if ((cur == null) || (cur.getCount() != 1)) {
                                        if (cur != null) cur.close();

                                        Snackbar.make(okButtonView, "unable to get the key data from db.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        return;
                                    }

                                    cur.moveToFirst();

                                    byte[] keyData  = cur.getBlob(cur.getColumnIndex("data"));
                                    cur.close();
                                    // The stored key text goes in under "privateKey". After
                                    // resetPrivateKeyPassphrase, the row's data is replaced with
                                    // whatever args holds under that same name.
                                    args.putString("privateKey", new String(keyData));

                                    /**
                                     * Create
                                     */
                                    Cert.getInstance().resetPrivateKeyPassphrase(args);

                                } catch (Exception e) {

                                    Snackbar.make(okButtonView, "unable to reset the passphrase.\n" + e.getMessage(), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    Dory.e(e.toString());
                                    return;
                                }


                                /**
                                 * Update to db
                                 */
                                Date now = new Date();

                                // The row is marked PEM and its protected flag follows the new
                                // passphrase. Example: "" gives 0, "secret" gives 1.
                                ContentValues values = new ContentValues();
                                values.put("format", Key.KeyFormat.PEM.getValue());
                                values.put("protected", (newPassphrase1.isEmpty()) ? 0 : 1);
                                values.put("data", args.getString("privateKey").getBytes());
                                // The timestamp uses the keys table's shared format, "yyyy-MM-dd
                                // HH:mm:ss" in UTC.
                                values.put("updatedAt", Key.formatUtc(now));

                                // Updates the row by the Key object's id, which is the same id the
                                // cursor above was read with.
                                long ret = keysDb.update("keys", values, "id = ?", new String[]{key.getId()});

                                if (ret < 0) {

                                    Snackbar.make(okButtonView, "Unable to update. ", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    return;
                                }

                                // Keeps the shared Key in step with the row, so later dialogs on
                                // this card show or hide the passphrase box correctly.
                                key.setIsProtected(newPassphrase1.isEmpty() == false);

                                // The dialog closes before the message, so the message is anchored
                                // to the card layout, which is still on screen.
                                dialog.dismiss();

                                Snackbar.make(linearLayout, "passphrase changed.", Snackbar.LENGTH_LONG)
                                        .setAction("Action", null).show();
                            }
                        });
                    }
                });
                dlgAlert.show();
            }

        });
    }

    /**
     * Public-key cards use only the View, Remove and Export buttons wired in addCardView.
     */
    private void addCardViewPublicKey(View view, Key key) {


    }

    /**
     * Request cards use only the View, Remove and Export buttons wired in addCardView.
     */
    private void addCardViewRequest(View view, Key key) {


    }


    /**
     * Spinner adapter over row Maps. The closed spinner shows "id" and "name" in the app's
     * two-line layout. Dropdown rows are inflated through ThemedSpinnerAdapter.Helper, so they use
     * the theme the spinner gives for its popup. Other keys in the Maps are ignored.
     */
    private static class MyAdapter extends SimpleAdapter implements ThemedSpinnerAdapter {
        private final ThemedSpinnerAdapter.Helper mDropDownHelper;

        public MyAdapter(Context context, List<Map<String, String>> list) {
            super(context, list, R.layout.simple_list_item_2,
                    new String[] {"id", "name"},
                    new int[] { R.id.text1, R.id.text2 } );

            // Created from the constructor's context. setDropDownViewTheme later changes the theme
            // it inflates with.
            mDropDownHelper = new ThemedSpinnerAdapter.Helper(context);
        }

        /* dropdown rows show the id, the name and the note */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View view;
            // A recycled row is reused as it is. A new row is inflated from the platform two-line
            // layout with the helper's themed inflater.
            if (convertView == null) {
                LayoutInflater inflater = mDropDownHelper.getDropDownViewInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            } else {
                view = convertView;
            }

            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);

            text1.setText((String) ((Map)getItem(position)).get("id"));
            // Example: name "ca" and note "root" show as "ca  root". Notes are never null because
            // the row lists store "" for a missing note, and the blank first entry shows an empty
            // row.
            text2.setText(((Map)getItem(position)).get("name") + "  " + ((Map)getItem(position)).get("note"));
            return view;
        }

        @Override
        public Resources.Theme getDropDownViewTheme() {
            // Both theme methods pass through to the helper, which is how Spinner supplies its
            // popup theme.
            return mDropDownHelper.getDropDownViewTheme();
        }

        @Override
        public void setDropDownViewTheme(Resources.Theme theme) {
            mDropDownHelper.setDropDownViewTheme(theme);
        }
    }



    /**
     * Adds the certificate action: install the stored certificate through the system credential
     * installer.
     */
    private void addCardViewCertificate(View view, Key key) {

        final String keyId = key.getId();

        Button btnInstall = (Button)view.findViewById(R.id.keyInstall);
        btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                /**
                 * Get cursor
                 */
                Cursor cur = keysDb.rawQuery("select * from keys where id = ?", new String[]{keyId});
                // Reads the certificate bytes and name again by id. Anything but exactly one row
                // shows an error and installs nothing.
                if ((cur == null) || (cur.getCount() != 1)) {
                    if (cur != null) cur.close();

                    Snackbar.make(view, "unable to get the key data from db.", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    return;
                }

                cur.moveToFirst();
                final byte[] keyData = cur.getBlob(cur.getColumnIndex("data"));
                final String keyName = cur.getString(cur.getColumnIndex("name"));
                cur.close();

                // KeyChain.createInstallIntent opens the system installer. The stored bytes go in
                // as the certificate, and the key's name as the suggested name.
                Intent intent = KeyChain.createInstallIntent();
                intent.putExtra(KeyChain.EXTRA_CERTIFICATE, keyData);

                intent.putExtra(KeyChain.EXTRA_NAME, keyName);
                // Started from the shared static context, not from the clicked view's context.
                context.startActivity(intent);


            }
        });
    }

    /**
     * Changes only the name label on the card whose keyId label matches. The database is not
     * touched. A null layout, id or name, or no matching card, leaves everything unchanged.
     */
    public void updateKeyName(String keyId, String name) {

        if ((linearLayout == null) || (keyId == null) || (name == null)) return;

        for(int i=0; i< linearLayout.getChildCount(); i++) {

            CardView cardView = (CardView)linearLayout.getChildAt(i);
            TextView keyIdTextView = (TextView)cardView.findViewById(R.id.keyId);
            String id = keyIdTextView.getText().toString();

            // Stops at the first match, since addCardView keeps ids unique among cards.
            if (keyId.equals(id) == true) {

                TextView keyNameTextView = (TextView) cardView.findViewById(R.id.keyName);
                keyNameTextView.setText(name);
                break;
            }
        }
    }


    public void filterByKeyTypeAndName(Key.KeyType type, String name) {

        // Stored before the layout check, so addCardView applies this type even when no layout is
        // set yet. The name is not stored.
        currentTypeFilter = type;

        if (linearLayout == null) return;

        for(int i=0; i< linearLayout.getChildCount(); i++) {

            CardView cardView = (CardView)linearLayout.getChildAt(i);

            // A card is visible when its type tag matches, or the type is UNKNOWN, and its name
            // label contains name as a case-sensitive substring. Example: PRIVATE with "web" shows
            // a private card named "webserver", hides one named "Web" and hides every certificate.
            // An empty name matches every name.
            if (((cardView.getTag() == type) || (type == Key.KeyType.UNKNOWN)) &&
                    (((TextView)cardView.findViewById(R.id.keyName)).getText().toString().contains(name)) ) {
                cardView.setVisibility(View.VISIBLE);
            } else {
                cardView.setVisibility(View.GONE);
            }
        }
    }
}
