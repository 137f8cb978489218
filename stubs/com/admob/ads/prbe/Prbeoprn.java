/*
 * Stand-in for the FFmpeg kit's prober (com.admob.ads), which runs Debian's ffprobe.
 */
package com.admob.ads.prbe;

import com.admob.ads.Probe;

public class Prbeoprn {
    public static class Result {
        public long mDurationMilliSec;
    }

    public Result probeVideoDuration(String path) {
        Result result = new Result();
        result.mDurationMilliSec = Probe.durationMs(Probe.run(path));
        return result;
    }
}
