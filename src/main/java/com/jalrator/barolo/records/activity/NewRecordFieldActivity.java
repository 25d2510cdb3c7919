/*
 * Shows a form for naming a record field and choosing its type, then returns the result to the
 * activity that started it. onCreate decides between editing and creating from the launching
 * intent and fills the name and type controls. The menu's confirm action checks the name, writes
 * it and the chosen type into the TypeField and finishes with RESULT_OK. Back and up instead
 * report RESULT_CANCELED, and any pause ends the screen.
 */
package com.jalrator.barolo.records.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.jalrator.barolo.R;
import com.jalrator.barolo.activity.RootCompatActivity;
import com.jalrator.barolo.types.model.TypeField;
import com.jalrator.barolo.util.Util;
import com.jalrator.barolo.util.helper.widget.CustomSpinner;

import java.util.Arrays;

public class NewRecordFieldActivity extends RootCompatActivity {
    /**
     * True only when the launching intent carried an existing TypeField.
     */
    private boolean editing = false;

    /**
     * Position of the edited field in the caller's list, or -1 when the intent has no such extra.
     * It is sent back unchanged.
     */
    private int editedFieldPos;

    private String[] fieldTypes;
    private TextInputEditText nameInput;
    private CustomSpinner typeSpinner;

    private TypeField typeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_record_field);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent() != null) {
            typeField = (TypeField) getIntent().getSerializableExtra("TYPE_FIELD_ITEM");
            editedFieldPos = getIntent().getIntExtra("EDITED_FIELD_DATA_POS", -1);
            editing = true;
            // With no field in the intent this is a new field, so it gets a freshly generated ID
            // and empty name and type.
            if (typeField == null) {
                editing = false;
                typeField = new TypeField();
                typeField.fieldId = Util.generateUniqueId();
            }
        }

        int title = editing ? R.string.title_activity_edit_record_field : R.string.title_activity_new_record_field;
        getSupportActionBar().setTitle(title);

        nameInput = (TextInputEditText) findViewById(R.id.new_field_name);
        typeSpinner = (CustomSpinner) findViewById(R.id.new_field_type);

        String[] fields = getResources().getStringArray(R.array.new_field_types);

        // The last three entries of the string array are left out of the choices; with 8 entries,
        // only the first 5 are shown.
        fieldTypes = Arrays.copyOf(fields, fields.length - 3);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_dropdown_item_1line, fieldTypes);
        typeSpinner.setAdapter(spinnerArrayAdapter);

        // edit this flow
        if (typeField.name != null) {
            nameInput.setText(typeField.name);
            typeSpinner.setText(fieldTypes[typeField.type]);
            return;
        }

        // new one flow
        typeSpinner.setText(fieldTypes[0]);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_field_record_menu, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means leaving this screen, even briefly, throws away the
        // unsaved input.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_new_field) {
            String fieldName = nameInput.getText().toString();

            // An empty name shows the required error and consumes the click without returning
            // anything.
            if (fieldName.length() == 0) {
                nameInput.setError(getString(R.string.err_required));
                return true;
            }

            // The saved type is the spinner's item position, the same index later used to look up
            // fieldTypes when editing.
            int type = typeSpinner.getSelectedItemPosition();

            this.typeField.name = fieldName;
            this.typeField.type = type;

            Intent intent = new Intent();
            intent.putExtra("NEW_FIELD_DATA", this.typeField);
            // The position extra is added only when editing, so its presence in the result marks
            // an edit rather than a new field.
            if (editing)
                intent.putExtra("EDITED_FIELD_DATA_POS", editedFieldPos);
            setResult(RESULT_OK, intent);

            Util.hideKeyboard(this, nameInput);

            finish();
            return true;
        }

        if (id == android.R.id.home) {
            // Up is reported as cancelled, then passed on to the base class for the usual
            // handling.
            setResult(RESULT_CANCELED);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        // The keyboard is hidden before the base class handles back, while nameInput is still
        // attached to the screen.
        Util.hideKeyboard(this, nameInput);
        super.onBackPressed();
    }
}
