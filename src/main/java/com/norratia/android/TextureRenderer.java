/*
 * Draws a source texture over a render target's viewport as one full-screen quad, using OpenGL ES
 * 2.0. init compiles and links a small shader pair, binds the position attribute to the highest
 * attribute slot, and uploads a four-vertex buffer and a four-index buffer, restoring the
 * previously bound program and buffers afterwards. It must run with a current GL context before
 * draw. draw binds the destination framebuffer and viewport, samples the source through texture
 * unit 0 and can flip the image vertically. When saveState is set, it puts the attribute array and
 * the GL state back through GlRenderer. release deletes the program and buffers.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

final class TextureRenderer {
	/**
	 * GL object names and locations are filled by init, and 0 means none has been created.
	 */
	private int program;
	private int vertexShader, 
	    fragmentShader, positionAttrib, textureUniform,
		matrixUniform, vertexBuffer, indexBuffer;
	
    final boolean init() {
        // The texture coordinate is derived from the position, so no separate attribute is needed.
        // Vertex (-1,-1) maps to (0,0) and vertex (1,1) maps to (1,1).
        String vertexShaderString
            = "\n"
            + "attribute vec4 a_position;\n"
            + "uniform mat4 u_matrix;\n"
            + "\n\n"
            + "#ifdef GL_ES\n"
            + "varying mediump vec2 v_texCoord;\n"
            + "#else\n"
            + "varying vec2 v_texCoord;\n"
            + "#endif\n\n"
            + "void main()\n"
            + "{\n    gl_Position = u_matrix * a_position;\n    v_texCoord =\n"
            + "        0.5*(a_position.xy+vec2(1.0, 1.0));\n}\n";

        // Samples only the RGB channels and forces alpha to 1.0, so the output is always opaque.
        String fragmentShaderString
            = "\n"
            + "#ifdef GL_ES\n"
            + "precision lowp float;\n"
            + "#endif\n\n"
            + "varying vec2 v_texCoord;\n"
            + "uniform sampler2D u_texture;\n"
            + "\nvoid main()\n"
            + "{\n   gl_FragColor = vec4( texture2D(u_texture,\n"
            + "        v_texCoord).xyz, 1.0 );\n}\n";

        // Scratch array reused for every integer query in init.
        int[] temp = new int[1];

        program = GLES20.glCreateProgram();
        // A compile failure returns 0, and init stops with false before linking.
        vertexShader = compileShader(GLES20.GL_VERTEX_SHADER,
                                     vertexShaderString);
        if (vertexShader == 0) {
			return false;
		}

        fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER,
                                       fragmentShaderString);
        if (fragmentShader == 0) {
			return false;
		}

        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);

        GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, temp, 0);
        // Uses the last available attribute slot. If GL_MAX_VERTEX_ATTRIBS is 8, a_position goes
        // to location 7. The binding must be set before glLinkProgram to take effect.
        positionAttrib = temp[0] - 1;
        GLES20.glBindAttribLocation(program, positionAttrib,
                                    "a_position");

        GLES20.glLinkProgram(program);

        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS,
                              temp, 0);
        // Link and validation problems are only logged here; init still goes on and returns true.
        if (temp[0] != GLES20.GL_TRUE)
        {
            Norratia.log.logWarning("Shader link status non-true.\n");
            String errorString = GLES20.glGetProgramInfoLog(program);
            Norratia.log.logWarning(errorString+"\n");
        } else {
            GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS,
                                  temp, 0);
            if (temp[0] != GLES20.GL_TRUE)
            {
                Norratia.log.logWarning("Shader validation failure.\n");
                String errorString = GLES20.glGetProgramInfoLog(program);
                Norratia.log.logWarning(errorString+"\n");
            }
        }

        // The program is already linked, so the shader objects are no longer needed separately and
        // are released here.
        if (vertexShader != 0) {
            GLES20.glDeleteShader(vertexShader);
            vertexShader = 0;
        }

        if (fragmentShader != 0) {
            GLES20.glDeleteShader(fragmentShader);
            fragmentShader = 0;
        }

        // Saves the current program so that the glUseProgram below can be undone at the end of
        // init.
        int[] previousProgram = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, previousProgram, 0);
        GLES20.glUseProgram(program);

        textureUniform = GLES20.glGetUniformLocation(program, "u_texture");
        matrixUniform = GLES20.glGetUniformLocation(program, "u_matrix");
        int[] previousArrayBuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING,
                             previousArrayBuffer, 0);
        int[] previousElementArrayBuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING,
                             previousElementArrayBuffer, 0);
        // Saves the existing buffer bindings first, because binding the new buffers replaces them.
        int[] bufferIds = new int[1];
        GLES20.glGenBuffers(1, bufferIds, 0);
        vertexBuffer = bufferIds[0];
        // Four 2D vertices make 8 floats, which is 32 bytes and matches the size given to
        // glBufferData. The order (-1,-1), (1,-1), (-1,1), (1,1) forms a triangle strip.
        FloatBuffer floatBuffer = FloatBuffer.wrap(new float[] {
                -1, -1, 1, -1, -1, 1, 1, 1 });
        // Four one-byte indices, matching the size of 4 given to glBufferData.
        ByteBuffer byteBuffer
            = ByteBuffer.wrap(new byte[] { 0, 1, 2, 3 });
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 32,
                            floatBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glGenBuffers(1, bufferIds, 0);
        indexBuffer = bufferIds[0];
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            indexBuffer);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            4, byteBuffer, GLES20.GL_STATIC_DRAW);

        // Restores the caller's bindings so that init leaves the GL state as it found it.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, previousArrayBuffer[0]);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            previousElementArrayBuffer[0]);
        GLES20.glUseProgram(previousProgram[0]);
        return true;
    }

	/**
	 * The program name is zeroed after deletion, so a second call skips it.
	 */
	final void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        
        if (vertexBuffer != 0) {
        	int[] bufs = new int[1];
        	bufs[0] = vertexBuffer;
        	GLES20.glDeleteBuffers(1,bufs, 0);
        }
        
        if (indexBuffer != 0) {
        	int[] bufs = new int[1];
        	bufs[0] = indexBuffer;
        	GLES20.glDeleteBuffers(1,bufs, 0);
        }
    }

	/**
	 * Returns the shader name, or 0 when the source is null or compilation fails. Callers test for
	 * 0.
	 */
	private static int compileShader(int type, String shaderCode) {
        int shader;

        int[] temp = new int[1];

        if (shaderCode == null) {
			return 0;
		}

        shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, temp, 0);

        if (temp[0] == GLES20.GL_FALSE) {
            Norratia.log.logWarning("Shader compile status non-zero.\n");

            String errorString = GLES20.glGetShaderInfoLog(shader);
            Norratia.log.logWarning(errorString+"\n");

            return 0;
        }

        return shader;
    }

	/**
	 * When saveState is false the caller's GL state is left changed: the destination framebuffer
	 * stays bound and this program stays in use. flipUpsideDown mirrors the output vertically.
	 */
	@SuppressLint("NewApi")
	final void draw(boolean saveState,
                       boolean flipUpsideDown,
                       RenderTarget source,
                       RenderTarget destination) {

        GlState state = null;
        StateHolder arrayState = null;
        if (saveState) {
            // The broader GL state is captured through GlRenderer, given the source texture id.
            // This method itself records only whether the attribute array was enabled and which
            // array buffer was bound.
            state = GlRenderer.saveState(source.textureId);

            arrayState = new StateHolder();
            int[] temp = new int[1];
            GLES20.glGetVertexAttribiv(positionAttrib,
                                       GLES20.GL_VERTEX_ATTRIB_ARRAY_ENABLED,
                                       temp, 0);
            arrayState.enabled = temp[0] != 0;

            GLES20.glGetVertexAttribiv(positionAttrib,
                                       GLES20.GL_VERTEX_ATTRIB_ARRAY_SIZE,
                                       temp, 0);
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_TYPE,
                                       temp, 0);
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED,
                                       temp, 0);
            GLES20.glGetVertexAttribiv(positionAttrib, GLES20.GL_VERTEX_ATTRIB_ARRAY_STRIDE,
                                       temp, 0);

            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING,
                                 temp, 0);
            arrayState.arrayBuffer = temp[0];
        }

        // Draws into the destination's framebuffer, limited to its offset and size.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
                                 destination.framebufferId);
        GLES20.glViewport(destination.offsetX, destination.offsetY,
                          destination.width, destination.height);

        // Unit 0 matches the glUniform1i(textureUniform, 0) call below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source.textureId);

        GLES20.glUseProgram(program);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
                            indexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        // Two floats per vertex, tightly packed, read from offset 0 of the vertex buffer bound
        // just above.
        GLES20.glVertexAttribPointer(positionAttrib, 2,
                                     GLES20.GL_FLOAT, false, 0, 0);
        // Identity by default. Setting element 5, the y scale, to -1 sends a vertex at y = -1 to y
        // = 1. The texture coordinates are derived from the unflipped a_position, so the image
        // appears upside down.
        float[] matrix = new float[] { 1, 0, 0, 0,
                                       0, 1, 0, 0,
                                       0, 0, 1, 0,
                                       0, 0, 0, 1 };
        // Setting the sign to negative on this diagonal element causes the video to flip upside down.
        if( flipUpsideDown )
        	matrix[5] = -1;
        GLES20.glUniformMatrix4fv(matrixUniform, 1, false, matrix, 0);

        GLES20.glUniform1i(textureUniform, 0);

        // GL_TRIANGLE_STRIP draws the four vertices as two triangles covering the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Undoes this method's changes in reverse: first the attribute-array flag, then the array
        // buffer binding, then the rest of the state saved through GlRenderer.
        if (saveState) {
        	if (arrayState.enabled)
        		GLES20.glEnableVertexAttribArray(positionAttrib);
        	else
        		GLES20.glDisableVertexAttribArray(positionAttrib);

        	int[] temp = new int[1];
        	GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, temp, 0);
        	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, arrayState.arrayBuffer);

        	GlRenderer.restoreState(state, true);
        }
    }
}
