package valvidor.videotomp3converter.audioconverter.video.sakalam;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.model.FolderEntry;

/**
 * Its getType() is handed to Gson when onCreate restores the cached folder list.
 */
class MediaListTypeToken extends TypeToken<ArrayList<FolderEntry>> {
    public MediaListTypeToken() {

    }
}
