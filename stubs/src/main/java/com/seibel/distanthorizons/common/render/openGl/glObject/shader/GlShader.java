// Stand-in for Distant Horizons's com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader: only what Seed Renderer calls.
package com.seibel.distanthorizons.common.render.openGl.glObject.shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class GlShader {
    /** A shader's source, from a file path or from the class path. */
    public static String loadFile(String path, boolean absoluteFilePath) {
        try {
            if (absoluteFilePath) return Files.readString(Path.of(path));
            try (InputStream in = GlShader.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) throw new IOException("no shader resource " + path);
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
    }
}
