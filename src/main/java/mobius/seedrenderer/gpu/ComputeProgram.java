package mobius.seedrenderer.gpu;

import mobius.seedrenderer.SeedRenderer;

import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL43;

/**
 * A compiled compute pipeline. One shader stage, one program, freed together.
 */
public final class ComputeProgram implements AutoCloseable {

    private final int programId;
    private final String name;

    private ComputeProgram(int programId, String name) {
        this.programId = programId;
        this.name = name;
    }

    /**
     * Compiles and links the given GLSL compute source.
     *
     * <p>A failed compile or link is logged with the driver's info log and is otherwise silent.
     *
     * @return the linked program, or {@code null} if the shader could not be created, compiled or linked
     */
    public static ComputeProgram compile(String name, String source) {
        // glCreateShader returns 0 when it cannot create the object.
        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        if (shader == 0) {
            SeedRenderer.LOGGER.warn("SeedGen GPU: could not create a compute shader object for {}", name);
            return null;
        }

        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);

        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL20.GL_FALSE) {
            SeedRenderer.LOGGER.warn("SeedGen GPU: {} failed to compile:\n{}",
                    name, GL20.glGetShaderInfoLog(shader));
            GL20.glDeleteShader(shader);
            return null;
        }

        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader);
        GL20.glLinkProgram(program);
        // Once linked, the program keeps the compiled code. The shader is detached and deleted
        // here, so only the program needs freeing later.
        GL20.glDetachShader(program, shader);
        GL20.glDeleteShader(shader);

        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL20.GL_FALSE) {
            SeedRenderer.LOGGER.warn("SeedGen GPU: {} failed to link:\n{}",
                    name, GL20.glGetProgramInfoLog(program));
            GL20.glDeleteProgram(program);
            return null;
        }

        return new ComputeProgram(program, name);
    }

    /**
     * Must be called before dispatch(), which runs whichever program is current.
     */
    public void use() {
        GL20.glUseProgram(programId);
    }

    /**
     * Dispatches the given number of work groups.
     */
    public void dispatch(int groupsX, int groupsY, int groupsZ) {
        // Group counts must stay within the limits GlCapabilities reports for each axis.
        GL43.glDispatchCompute(groupsX, groupsY, groupsZ);
        // Make the shader's storage buffer writes visible to later storage buffer reads.
        GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
    }

    public int id() {
        return programId;
    }

    public String name() {
        return name;
    }

    @Override
    public void close() {
        // Frees the program. Needs the GL context current.
        GL20.glDeleteProgram(programId);
    }
}
