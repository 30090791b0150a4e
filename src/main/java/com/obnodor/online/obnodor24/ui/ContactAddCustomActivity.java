/*
 * Form for adding a name and number to the ignore table by hand; the number is stored only if it
 * is not already there, and the screen then closes.
 */
package com.obnodor.online.obnodor24.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;

import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;

public class ContactAddCustomActivity extends AppCompatActivity {

    /**
     * Static values from setName and setPhone prefill the next form that opens. onCreate clears
     * them after reading, so each value is used once.
     */
    private static String contactName;
    private static String contactPhone;
    private EditText contactNameEditText;
    private EditText phoneNumberEditText;
    private MyDatabaseHandler mDatabase;

    public static void setName(String name) {
        contactName = name;
    }

    public static void setPhone(String phone) {
        contactPhone = phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calls_ignore_add_custom_activity);
        mDatabase = new MyDatabaseHandler(this);

        Button buttonAddContact = findViewById(R.id.button_add_contact);
        contactNameEditText = findViewById(R.id.contact_name);
        phoneNumberEditText = findViewById(R.id.phone_number);

        if(contactName != null) {
            contactNameEditText.setText(contactName);
        }
        if(contactPhone != null) {
            phoneNumberEditText.setText(contactPhone);
        }

        // Cleared here so that a later opening of the form starts empty unless the setters are
        // called again.
        contactPhone = null;
        contactName = null;

        buttonAddContact.setOnClickListener(view -> {
            // Both fields are required; an empty field shows an error on that field and keeps the
            // screen open.
            if(contactNameEditText.getText().toString().isEmpty()){
                contactNameEditText.setError(getString(R.string.name_required));
                return;
            }

            if(phoneNumberEditText.getText().toString().isEmpty()){
                phoneNumberEditText.setError(getString(R.string.phone_required));
                return;
            }

            boolean isExists = false;
            String name = contactNameEditText.getText().toString();
            String number = phoneNumberEditText.getText().toString();
            isExists = mDatabase.ignoresTable.isExistIgnoreCall(number);
            // A number that already exists is skipped without a message, and the screen still
            // finishes.
            if (!isExists) {
                mDatabase.ignoresTable.insertNewIgnoreCall(name, number);
            }
            finish();
        });
    }
}
