package valvidor.videotomp3converter.audioconverter.video.sakalam;

import java.util.ArrayList;

import model.FolderEntry;

/**
 * Its b is handed to Gson when onCreate restores the cached folder list.
 */
class MediaListTypeToken extends l0.a_2<ArrayList<FolderEntry>> {
    public MediaListTypeToken() {

    }
}
