/*
 * Receives FileSaveDialog's response Message. It copies the name (obj) and the mode (arg1) into
 * the AudioEditor before calling startSave, so the save sees both.
 */
package savedialog;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import valvidor.videotomp3converter.audioconverter.cutter.AudioEditor;

/**
 * Takes the save dialog's answer: sets the editor's output name and mode, then starts the save.
 */
public final class SaveResultHandler extends Handler {
    private final AudioEditor editor;

    public SaveResultHandler(AudioEditor editor) {
        // Bound to the main looper, so the editor is always touched on the UI thread.
        super(Looper.getMainLooper());
        this.editor = editor;
    }

    @Override
    public void handleMessage(Message message) {
        editor.audioName = (String) message.obj;
        editor.editMode = message.arg1;
        editor.startSave();
    }
}
