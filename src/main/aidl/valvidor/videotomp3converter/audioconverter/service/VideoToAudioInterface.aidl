package valvidor.videotomp3converter.audioconverter.service;

/** The extract service's interface: start a conversion and ask after it. */
interface VideoToAudioInterface {
    void stop();
    void start(String input, String output, String type, String encoding, String bitrate, int quality, int duration);
    boolean isProcessing();
    String getOutputPath();
}
