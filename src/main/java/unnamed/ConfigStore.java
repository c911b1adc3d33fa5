package unnamed;

import java.util.Hashtable;

/** The audio-jack modem's tuning (VoiceModem): play buffer, decoder thresholds and codec parameters. */
public class ConfigStore {

    /**
     * PLAY_BUF_SIZE_COO: play buffer in minimum buffer sizes; audio_decode_config_index: which
     * parameter set paras is; positive / negatvie: the levels a sample must pass to count as a 1 / a 0
     * bit; audioControl: bass boost on playback; paras: the codec's parameters (samples a bit, level).
     */
    public static Hashtable<String, Object> getAudioConfig() {
        Hashtable<String, Object> config = new Hashtable<>();
        config.put("PLAY_BUF_SIZE_COO", 2);
        config.put("audio_decode_config_index", 0);
        config.put("positive", 8000);
        config.put("negatvie", 8000);
        config.put("audioControl", false);
        config.put("paras", new byte[]{4, 0x40});
        return config;
    }
}
