/*
 * The launch intent and any later intents go through onNewIntent, which fills the fields and wires
 * every control. The program spinner is filled from the "deal_schemes" array of
 * ObnodorSync.getProgramList, and the last chosen position is kept in shared preferences. The
 * create button sends the selected type, program id, name, number and comment to
 * ObnodorSync.createContact. A success with a link switches the screen to open-in-browser and
 * close buttons; a success without a link closes the screen.
 */
package com.obnodor.online.obnodor24.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.core.sync.obnodor.ObnodorSync;

import dev.gardetia.lib.util.Logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a lead, contact or company through ObnodorSync from the "Number" and "Name" extras. On
 * success it can open the returned link.
 */
public class CreateContactCRMActivity extends AppCompatActivity {

    /**
     * Set only when createContact returns a link; the open-in-browser button uses it.
     */
    String contactLink;

    /**
     * Starts as "lead", matching spinner position 0, until the type spinner reports a selection.
     */
    String selectedContactType = "lead";

    /**
     * Indexed by the type spinner's position, so the spinner's entries must be in this same order.
     */
    String[] contactTypes = new String[] {"lead", "contact", "company"};

    Context context;

    /**
     * Id of the program chosen in the program spinner; it is sent with every create request.
     */
    int selectedProgramId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_contact_crm_activity);
        context = this;

        // Sends the launch intent through the same setup path as intents delivered later.
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Without extras nothing is filled or wired, and the buttons do nothing.
        if(extras != null) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The saved value is a spinner position, not a program id; it indexes both arrays
            // below, so it depends on the program list keeping its order. For example, position 2
            // picks the third entry of deal_schemes.
            int programPrefsPosition = prefs.getInt("CreateContactProgramPosition", 0);

            Spinner spinnerProgram = this.findViewById(R.id.spinner_program);
            Spinner spinnerType = this.findViewById(R.id.spinner_type);
            Button buttonCreateContact = this.findViewById(R.id.button_create_contact);
            Button buttonClose = this.findViewById(R.id.button_close);
            Button buttonOpenInBrowser = this.findViewById(R.id.button_open_in_browser);

            LinearLayout layoutProgram = this.findViewById(R.id.layout_program);
            LinearLayout layoutCreateContact = this.findViewById(R.id.layout_create_contact);

            EditText contactName = this.findViewById(R.id.contact_name);
            EditText phoneNumber = this.findViewById(R.id.phone_number);
            EditText contactComment = this.findViewById(R.id.contact_comment);

            final String number = extras.getString("Number");
            final String name = extras.getString("Name");

            phoneNumber.setText(number);
            contactName.setText(name);

            JSONObject programs = ObnodorSync.getProgramList(this);

            try {
                JSONArray programsArray = programs.getJSONArray("deal_schemes");

                // With an empty program list the spinner stays without entries, and
                // selectedProgramId keeps its current value, which starts at 0.
                if(programsArray.length() > 0) {
                    String[] spinnerProgramArray = new String[programsArray.length()];
                    String[] spinnerProgramIDsArray = new String[programsArray.length()];

                    // Names and ids are kept in parallel arrays, so a spinner position maps
                    // straight to its program id.
                    for(int i = 0; i < programsArray.length(); i++){
                        JSONObject program = programsArray.getJSONObject(i);
                        String progName = program.getString("name");
                        spinnerProgramArray[i] = progName;
                        String progID = programsArray.getJSONObject(i).getString("id");
                        spinnerProgramIDsArray[i] = progID;
                    }

                    selectedProgramId = Integer.parseInt(spinnerProgramIDsArray[programPrefsPosition]);

                    ArrayAdapter<String> spinnerProgramAdapter = new ArrayAdapter<>
                    (this, android.R.layout.simple_spinner_item, spinnerProgramArray);

                    spinnerProgram.setAdapter(spinnerProgramAdapter);

                    spinnerProgram.setSelection(programPrefsPosition);

                    spinnerProgram.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Each selection also stores its position, so the next opening of this
                            // screen starts on the same program.
                            selectedProgramId = Integer.parseInt(spinnerProgramIDsArray[i]);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            prefs.edit().putInt("CreateContactProgramPosition", i).apply();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                }
            } catch (Exception e) {
                Logger.eocf(e);
            }

            spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedContactType = contactTypes[i];
                    // The program chooser is shown only for position 0 (lead). It is hidden but
                    // not reset for the other types, so the last program id is still sent.
                    if(i != 0) {
                        layoutProgram.setVisibility(View.INVISIBLE);
                    } else {
                        layoutProgram.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            buttonCreateContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name and comment are read from the fields when the button is pressed,
                    // while the number is the Number extra read during setup.
                    JSONObject response = ObnodorSync.createContact(context, selectedContactType, selectedProgramId, contactName.getText().toString(), number, contactComment.getText().toString());
                    try {
                        if(response.getString("status").equals("success")) {
                            Toast.makeText(context, getString(R.string.cc_toast_create_contact_success), Toast.LENGTH_LONG).show();
                            // org.json's getString returns the text "null" for a JSON null, so
                            // this compare detects a missing link.
                            if(!response.getString("link").equals("null")) {
                                contactLink = response.getString("link");
                                layoutCreateContact.setVisibility(View.INVISIBLE); //contact created. create contact menu close
                                buttonOpenInBrowser.setVisibility(View.VISIBLE); //contact created. can open contact in browser
                                buttonClose.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(context, getString(R.string.cc_toast_create_contact_success), Toast.LENGTH_LONG).show();
                                finish(); //close activity
                            }
                        } else {
                            Toast.makeText(context, getString(R.string.cc_toast_create_contact_error), Toast.LENGTH_LONG).show(); //contact not created. try again!
                        }
                    } catch (Exception e) {
                        Logger.eocf(e);
                    }
                }
            });

            buttonOpenInBrowser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the returned link in whatever app handles ACTION_VIEW, then closes
                    // this screen.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contactLink)));
                    finish(); //close activity
                }
            });

            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish(); //close activity
                }
            });
        }
    }
}
