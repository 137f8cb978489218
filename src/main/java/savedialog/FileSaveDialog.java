/*
 * Custom dialog that collects a name and a mode and returns them through a Message prepared by the
 * caller. The receiver is whichever Handler that Message targets.
 */
package savedialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.RadioGroup;

import valvidor.videotomp3converter.audioconverter.R;

/**
 * Asks for the output name, prefilled with the title, and whether to keep the selection (682) or
 * cut it out (8885). Save hands both on in the response message: the name as obj, the mode as
 * arg1. An empty name is refused and the dialog stays open.
 */
public final class FileSaveDialog extends Dialog {
    public static final int MODE_KEEP = 682;
    public static final int MODE_CUT_OUT = 8885;
    private final String title;
    /**
     * Sent at most once, on a successful save, after which the dialog closes.
     */
    private final Message response;

    public FileSaveDialog(Activity activity, String title, Message response) {
        super(activity);
        this.title = title;
        this.response = response;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_save);
        setTitle(R.string.save);
        final EditText name = findViewById(R.id.filename);
        final RadioGroup mode = findViewById(R.id.save_mode);
        name.setText(title);
        findViewById(R.id.save).setOnClickListener(v -> {
            // Trimmed, so a name of only spaces counts as empty; for example "  song " is sent as
            // "song".
            String text = name.getText().toString().trim();
            if (text.isEmpty()) {
                name.setError(getContext().getString(R.string.name_empty));
                return;
            }
            response.obj = text;
            // Any checked id other than mode_cut_out, including none checked (-1), yields
            // MODE_KEEP.
            response.arg1 = mode.getCheckedRadioButtonId() == R.id.mode_cut_out ? MODE_CUT_OUT : MODE_KEEP;
            // sendToTarget needs the Message to carry a target Handler, which the caller must set.
            response.sendToTarget();
            dismiss();
        });
        // Cancel sends nothing, so the receiver never hears of it.
        findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
    }
}
