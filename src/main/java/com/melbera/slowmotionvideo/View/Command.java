package com.melbera.slowmotionvideo.View;

import java.io.IOException;

public class Command {

    private static final String FFMPEG = "/data/data/com.melbera.slowmotionvideo/ffmpeg";

    // Trims duration seconds from start on the input side, so the output lasts duration times the
    // speed that the setpts filter gives, and waits for ffmpeg to end.
    public static void GetVideotoSlowMotion(String input, String filter, String output, String start, String duration) {
        String[] complexCommand = {FFMPEG, "-y", "-ss", start, "-t", duration, "-i", input, "-filter:v", filter, output};
        try {
            new ProcessBuilder(complexCommand).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
