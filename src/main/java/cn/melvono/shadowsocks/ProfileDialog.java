/*
 * Runs the create-or-edit form for a ServerProfile inside an AlertDialog. onCreate inflates the
 * layout and fills the fields from an existing profile, or shows default hints when creating one.
 * It then registers this dialog as the text and checkbox listener. Each text change posts a
 * SaveButtonUpdater, which enables Save only when name, host, remote port and password are all
 * non-blank. SaveListener and CancelListener read this dialog's package-private fields, and a
 * successful save reports the profile through ProfileCallback.
 */
package cn.melvono.shadowsocks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

public final class ProfileDialog extends AlertDialog implements TextWatcher,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Null when creating; SaveListener then creates a ServerProfile here. An existing profile is
     * written in place.
     */
    ServerProfile profile;
    ProfileCallback callback;
    private Handler handler;
    public interface ProfileCallback {
        void onProfileSaved(ServerProfile profile);
    }

    EditText nameEdit;
    EditText hostEdit;
    EditText remotePortEdit;
    EditText localPortEdit;
    EditText passwordEdit;
    EditText timeoutEdit;
    EditText mtuEdit;
    CheckBox udpCheckBox;
    CheckBox tfoCheckBox;
    private View advancedView;
    /**
     * Holds only the required fields. SaveButtonUpdater scans just this array, so a blank local
     * port, MTU or timeout never keeps Save disabled.
     */
    EditText[] editTexts;
    Spinner encryptSpinner;
    private Button cancelButton;
    Button saveButton;

    private View.OnClickListener saveListener = new SaveListener(this);
    private View.OnClickListener cancelListener = new CancelListener(this);

    public ProfileDialog(Context context, ServerProfile profile, ProfileCallback callback) {
        super(context);
        this.profile = profile;
        this.callback = callback;
        this.handler = new Handler();
    }

    public ProfileDialog(Context context, ProfileCallback callback) {
        this(context, null, callback);
    }

    /**
     * Returns the trimmed text, or null when it is blank. The required-field error is shown only
     * on fields without a hint, so a blank hinted field returns null without any error mark.
     */
    final String requireText(EditText editText) {
        final String s = editText.getText().toString().trim();
        if (TextUtils.isEmpty(s)) {
            if (editText.getHint() == null)
                editText.setError(getContext().getString(R.string.required_field));
            return null;
        }
        return s;
    }
    @Override
    public final void afterTextChanged(Editable editable) {
        handler.post(new SaveButtonUpdater(this));
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.advanced_togglebox)
            advancedView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        @SuppressLint("InflateParams") final View view = getLayoutInflater()
                .inflate(R.layout.profile_dialog, null);
        setView(view);
        Context context = getContext();
        setTitle(context.getString(R.string.profile_dialog_title));
        // Buttons are added with null listeners only so that AlertDialog creates them. The real
        // click listeners are attached to the Button views after super.onCreate. This replaces
        // AlertDialog's default dismiss-on-press, so a failed validation leaves the dialog open.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_save), (android.content.DialogInterface.OnClickListener) null);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel), (android.content.DialogInterface.OnClickListener) null);
        nameEdit = view.findViewById(R.id.name);
        hostEdit = view.findViewById(R.id.host);
        remotePortEdit = view.findViewById(R.id.remote_port);
        localPortEdit = view.findViewById(R.id.local_port);
        passwordEdit = view.findViewById(R.id.password);
        mtuEdit = view.findViewById(R.id.mtu);
        timeoutEdit = view.findViewById(R.id.timeout);
        udpCheckBox = view.findViewById(R.id.enable_udp_relay);
        tfoCheckBox = view.findViewById(R.id.enable_tfo);
        advancedView = view.findViewById(R.id.advanced_fields);
        editTexts = new EditText[] { nameEdit, hostEdit, remotePortEdit, passwordEdit };
        encryptSpinner = view.findViewById(R.id.encrypt_method);
        final ArrayAdapter<String> encryptMethodOptions = new ArrayAdapter<>(
                context, android.R.layout.simple_spinner_item, AppUtils.CIPHERS);
        encryptMethodOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        encryptSpinner.setAdapter(encryptMethodOptions);
        if (profile != null) {
            nameEdit.setText(profile.name);
            hostEdit.setText(profile.host);
            remotePortEdit.setText(String.valueOf(profile.remotePort));
            localPortEdit.setText(String.valueOf(profile.localPort));
            passwordEdit.setText(profile.password);
            encryptSpinner.setSelection(encryptMethodOptions.getPosition(profile.encryptMethod));
            mtuEdit.setText(String.valueOf(profile.mtu));
            timeoutEdit.setText(String.valueOf(profile.timeout));
            udpCheckBox.setChecked(profile.enableUdp);
            tfoCheckBox.setChecked(profile.enableTfo);
        } else {
            // A new profile gets these defaults as hints, not text, so the fields stay blank.
            // requireText then returns null for them, and SaveListener leaves those profile fields
            // unset by the form.
            localPortEdit.setHint("1080");
            mtuEdit.setHint("1500");
            timeoutEdit.setHint("600");
        }
        // Listeners are attached only after the fields are filled, so filling in an existing
        // profile fires no text-change events.
        nameEdit.addTextChangedListener(this);
        hostEdit.addTextChangedListener(this);
        remotePortEdit.addTextChangedListener(this);
        localPortEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);
        mtuEdit.addTextChangedListener(this);
        timeoutEdit.addTextChangedListener(this);
        CheckBox advCheckBox = view.findViewById(R.id.advanced_togglebox);
        advCheckBox.setOnCheckedChangeListener(this);
        // Must run after setView and setButton so that AlertDialog builds its content from them.
        // getButton returns the buttons only after this call.
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        cancelButton = getButton(DialogInterface.BUTTON_NEGATIVE);
        saveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        // Save starts disabled even when a complete profile is loaded. The first text change posts
        // a SaveButtonUpdater, which checks the fields again.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(saveListener);
        cancelButton.setOnClickListener(cancelListener);
    }
    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) { }
}
