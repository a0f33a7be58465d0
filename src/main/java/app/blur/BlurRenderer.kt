/*
 * Draws one video frame from an external OES texture onto a full-screen quad. Regions of the frame
 * get effects chosen by a mask image, and the area around a letterboxed frame is either filled or
 * blurred. The constructor does all the GL setup: it compiles the shaders, links the program,
 * creates the VBOs and two textures, sets the blend state and leaves the program current, so it
 * must run on the thread that owns the GL context and before any draw. Each draw pushes the
 * matrices, frame geometry and background color as uniforms, reloads the mask bitmap only when the
 * BlurSelection id changes, binds the two textures to units 0 and 1 and draws six indices.
 */
package app.blur

import android.graphics.BitmapFactory
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import app.blur.model.BlurSelection
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

/**
 * The four sizes are used only in init, to work out where the video sits inside the target area;
 * they are not kept as fields.
 */
class BlurRenderer(
    videoWidth: Float,
    videoHeight: Float,
    targetWidth: Float,
    targetHeight: Float
) {

    /**
     * Id of the BlurSelection whose mask was last sent to the mask texture. It starts at 0, so a
     * selection with id 0 matches on the first draw and no mask is decoded for it.
     */
    private var currentModelId = 0;
    /**
     * The fragment shader below picks an effect from the mask alpha: 1.0 blurs, 0.8 pixelates, 0.4
     * fills with the mask RGB, and any other value shows the video unchanged. Outside frameBounds
     * it blurs the video when backgroundColor RGB is all zero, and otherwise fills with
     * backgroundColor. Blur averages 1 + 16 directions x 16 rings = 257 samples, radius 0.05. Pixelate
     * averages 10x10 samples over cells of 10 * (1/500) = 0.02 in texture space, then mixes the
     * result 50/50 with the original pixel, since uRadius is 0.5.
     */
    private var vertexShaderCode = "" +
            "\n" +
            "        precision highp float;\n" +
            "        attribute vec4 aPosition;\n" +
            "        attribute vec2 aTexCoord;\n" +
            "        varying vec2 vTexCoord;\n" +
            "        uniform mat4 texMatrix;\n" +
            "        uniform mat4 mvp;\n" +
            "        \n" +
            "        void main()\n" +
            "        {\n" +
            "            //w part of gl_position will be always 1 here as we are dealing with 2D\n" +
            "            vTexCoord = (texMatrix * vec4(aTexCoord.x, aTexCoord.y, 0, 1.0)).xy;\n" +
            "            gl_Position = mvp*aPosition;\n" +
            "        }\n" +
            "        "

    // 模糊和像素化
    private var fragmentShaderCode = "" +
            "\n" +
            "        #extension GL_OES_EGL_image_external : require\n" +
            "        precision mediump float;\n" +
            "        \n" +
            "        varying vec2 vTexCoord;\n" +
            "       \n" +
            "        uniform vec4 backgroundColor;\n" +
            "        \n" +
            "        uniform samplerExternalOES uVideoTextId;\n" +
            "        uniform sampler2D uMaskTextId;\n" +
            "        uniform vec2 uFrameAspectRatio;\n" +
            "        uniform vec4 uFrameBounds;\n" +
            "        // radius [0.0,1.0]\n" +
            "        float uRadius=0.5;\n" +
            "        \n" +
            "        vec4 blur(samplerExternalOES texSampler,vec4 pixelColor, vec2 fragCoord) {\n" +
            "            //https://www.shadertoy.com/view/Xltfzj\n" +
            "            float pi = 6.28318530718; // Pi*2\n" +
            "            // GAUSSIAN BLUR SETTINGS {{{\n" +
            "            float directions = 16.0; // BLUR DIRECTIONS (Default 16.0 - More is better but slower)\n" +
            "            float quality = 16.0; // BLUR QUALITY (Default 3.0 - More is better but slower)\n" +
            "            vec2 radius = vec2(uRadius/10.0,uRadius/10.0);\n" +
            "            // GAUSSIAN BLUR SETTINGS }}}\n" +
            "        \n" +
            "            // Blur calculations\n" +
            "            for(float d=0.0; d<pi; d+=pi/directions){\n" +
            "                for(float i=1.0/quality; i<=1.0; i+=1.0/quality){\n" +
            "                    pixelColor += texture2D(texSampler, fragCoord+vec2(cos(d),sin(d))*radius*i);\n" +
            "                }\n" +
            "            }\n" +
            "            // Output to screen\n" +
            "            pixelColor /= quality * directions + 1.0;\n" +
            "            return pixelColor;\n" +
            "        }\n" +
            "        \n" +
            "        vec4 pixelate(samplerExternalOES texSampler, vec2 fragCoord) {\n" +
            "            vec4 older_color = texture2D(texSampler, fragCoord);\n" +
            "            float PIXEL_SIZE = 10.0;\n" +
            "            float dx = 1.0 / 500.0;\n" +
            "            float dy = 1.0 / 500.0;\n" +
            "            fragCoord.x = (dx * PIXEL_SIZE) * floor(fragCoord.x / (dx * PIXEL_SIZE));\n" +
            "            fragCoord.y = (dy * PIXEL_SIZE) * floor(fragCoord.y / (dy * PIXEL_SIZE));\n" +
            "        \n" +
            "            vec4 color = vec4(0);\n" +
            "            for (int i = 0; i < int(PIXEL_SIZE); i++)\n" +
            "                    for (int j = 0; j < int(PIXEL_SIZE); j++)\n" +
            "                        color += texture2D(texSampler, vec2(fragCoord.x + dx * float(i), fragCoord.y + dy * float(j)));\n" +
            "            color /= (PIXEL_SIZE * PIXEL_SIZE);\n" +
            "            return mix(older_color, color, uRadius);\n" +
            "        }\n" +
            "        \n" +
            "        void main()\n" +
            "        {\n" +
            "           //texture2D will read in the color value for the texture at that particular coordinate\n" +
            "           vec4 pixelColor = texture2D(uVideoTextId, vTexCoord);  \n" +
            "           if (vTexCoord.x >= uFrameBounds.x && vTexCoord.x <= uFrameBounds.y\n" +
            "            && vTexCoord.y >= uFrameBounds.z && vTexCoord.y <= uFrameBounds.w) {\n" +
            "                // render the video\n" +
            "                vec2 texCoordFrame = (vTexCoord - uFrameBounds.xz) * uFrameAspectRatio;\n" +
            "                vec4 mask = texture2D(uMaskTextId, texCoordFrame);\n" +
            "                if (mask.a == 1.0){\n" +
            "                    // blur\n" +
            "                    gl_FragColor = blur(uVideoTextId,pixelColor,texCoordFrame);\n" +
            "                }else if (mask.a == 0.8){\n" +
            "                    // pixelate\n" +
            "                    gl_FragColor = pixelate(uVideoTextId,texCoordFrame);\n" +
            "                }else if (mask.a == 0.4){\n" +
            "                    // color\n" +
            "                    gl_FragColor = vec4(mask.r, mask.g, mask.b, 1);\n" +
            "                }\n" +
            "                else {\n" +
            "                    gl_FragColor = texture2D(uVideoTextId, texCoordFrame);\n" +
            "                }\n" +
            "            }\n" +
            "            else {\n" +
            "                if(backgroundColor.r == 0.0 && backgroundColor.g == 0.0 && backgroundColor.b == 0.0){\n" +
            "                    // render the blur effect\n" +
            "                    gl_FragColor = blur(uVideoTextId,pixelColor,vTexCoord);\n" +
            "                }else{\n" +
            "                    gl_FragColor = backgroundColor;\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "        "

    /**
     * A quad spanning clip space from -1 to 1, with texture coordinates 0..1 at the matching
     * corners. Each vertex is 5 floats (20 bytes), which is the stride used in draw, and its UV
     * starts at byte 12.
     */
    private val vertexData: FloatArray = floatArrayOf(
        // X, Y, Z, U, V
        -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
        -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
        1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
        1.0f, -1.0f, 0.0f, 1.0f, 0.0f
    )

    /**
     * Two triangles, (2,1,0) and (0,3,2), share the diagonal from vertex 0 to vertex 2 and cover
     * the whole quad; draw passes a count of exactly six indices.
     */
    private val indexData: IntArray = intArrayOf(
        2, 1, 0, 0, 3, 2
    )

    /**
     * Direct buffers set to native byte order, so GL reads the values correctly from native
     * memory; they are only used to fill the VBOs in init.
     */
    private var vertexBuffer: FloatBuffer
    private var indexBuffer: IntBuffer

    /**
     * vboIds[0] holds vertexData and vboIds[1] holds indexData.
     */
    private var vboIds: IntArray = IntArray(2)
    /**
     * textureIds[0] is the external video texture, bound on unit 0; textureIds[1] is the 2D mask
     * texture, bound on unit 1.
     */
    private var textureIds: IntArray = IntArray(2)
    private val programId: Int
    /**
     * Scale from target-space texture coordinates to frame-space coordinates; it stays 1,1 when
     * the video fills the target.
     */
    private var frameAspectRatio = floatArrayOf(1.0f, 1.0f)
    /**
     * Frame edges in target texture space as left, right, bottom, top. The shader reads .x/.y for
     * x and .z/.w for y, and the default 0,1,0,1 puts every fragment inside the frame.
     */
    private var frameBounds: FloatArray = floatArrayOf(0.0f, 1.0f, 0.0f, 1.0f)
    /**
     * RGBA. An all-zero RGB makes the shader blur the video outside the frame; any other value is
     * drawn as a flat fill, and its alpha goes through the blend set in init.
     */
    private var backgroundColor: FloatArray = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
    /**
     * Attribute and uniform locations are looked up once after linking, and draw reuses them every
     * frame.
     */
    private val aPositionLocation: Int
    private val aTextureLocation: Int
    private val uMatrixSTLocation: Int
    private val uMatrixMVPLocation: Int
    private val uFrameAspectRatioLocation: Int
    private val uFrameBoundsLocation: Int
    private val uExternalTextureLocation: Int
    private val uMaskTextureLocation: Int
    private val uBackgroundColorLocation: Int

    init {

        // vertex
        var bBuffer: ByteBuffer = ByteBuffer.allocateDirect(4 * vertexData.size)
        bBuffer.order(ByteOrder.nativeOrder())
        vertexBuffer = bBuffer.asFloatBuffer()
        vertexBuffer.put(vertexData)
        // Rewind after put so that glBufferData reads from the first element instead of from the
        // end.
        vertexBuffer.position(0)

        bBuffer = ByteBuffer.allocateDirect(4 * indexData.size)
        bBuffer.order(ByteOrder.nativeOrder())
        indexBuffer = bBuffer.asIntBuffer()
        indexBuffer.put(indexData)
        indexBuffer.position(0)

        // && binds tighter than ||, so this runs when either dimension differs from a positive
        // target size; otherwise the defaults above are kept.
        if (targetHeight > 0f && videoHeight != targetHeight || targetWidth > 0f && videoWidth != targetWidth) {
            frameAspectRatio[0] = targetWidth / videoWidth
            frameAspectRatio[1] = targetHeight / videoHeight
            // Example: video 800x600 in a 1000x600 target gives frameAspectRatio 1.25,1.0 and
            // frameBounds 0.1,0.9,0.0,1.0, so a fragment at x = 0.9 maps to (0.9 - 0.1) * 1.25 =
            // 1.0, the right edge of the video.
            frameBounds[0] = (targetWidth - videoWidth) / 2.0f / targetWidth
            frameBounds[1] = frameBounds[0] + videoWidth / targetWidth
            frameBounds[2] = (targetHeight - videoHeight) / 2.0f / targetHeight
            frameBounds[3] = frameBounds[2] + videoHeight / targetHeight
        }

        // 创建vertex shader和fragment shader, vertex shader和fragment shader必不可少
        val vertexShader: Int = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode)
        val fragmentShader: Int = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode)

        // 创建渲染程序，并附着着色器，链接程序
        val progId = GLES20.glCreateProgram()
        GLES20.glAttachShader(progId, vertexShader)
        GLES20.glAttachShader(progId, fragmentShader)
        GLES20.glLinkProgram(progId)


        // 获取顶点坐标和纹理坐标在program中的索引
        aPositionLocation = GLES20.glGetAttribLocation(progId, "aPosition")
        aTextureLocation = GLES20.glGetAttribLocation(progId, "aTexCoord")

        // 获取纹理和mvp矩阵在program中的索引
        uMatrixSTLocation = GLES20.glGetUniformLocation(progId, "texMatrix")
        uMatrixMVPLocation = GLES20.glGetUniformLocation(progId, "mvp")

        // These names must match the uniforms declared in the fragment shader string; an unknown
        // name yields -1, and GL ignores uniform uploads to -1.
        uFrameAspectRatioLocation = GLES20.glGetUniformLocation(progId, "uFrameAspectRatio")
        uFrameBoundsLocation = GLES20.glGetUniformLocation(progId, "uFrameBounds")
        uExternalTextureLocation = GLES20.glGetUniformLocation(progId, "uVideoTextId")
        uMaskTextureLocation = GLES20.glGetUniformLocation(progId, "uMaskTextId")
        uBackgroundColorLocation = GLES20.glGetUniformLocation(progId, "backgroundColor")

        // vbo
        GLES20.glGenBuffers(2, vboIds, 0)
        // The vertex and index data are copied into GPU buffers here; draw binds these same VBOs
        // and passes byte offsets instead of client arrays.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[0])
        GLES20.glBufferData(
            GLES20.GL_ARRAY_BUFFER,
            4 * vertexData.size,
            vertexBuffer,
            GLES20.GL_DYNAMIC_DRAW
        )
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vboIds[1])
        GLES20.glBufferData(
            GLES20.GL_ELEMENT_ARRAY_BUFFER,
            4 * indexData.size,
            indexBuffer,
            GLES20.GL_DYNAMIC_DRAW
        )


        // external texture
        GLES20.glGenTextures(2, textureIds, 0)
        // Clamping makes samples past the edge repeat the edge pixel, which matters for blur taps
        // that reach up to 0.05 beyond the frame border.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0])
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )

        // The mask uses NEAREST filtering both ways so the exact alpha codes 1.0, 0.8 and 0.4 are
        // not blended between texels. Blending would give values that match no branch in the
        // shader.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1])
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_NEAREST
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_NEAREST
        )
        // The program stays current after init; draw never calls glUseProgram, so it depends on
        // this program still being current on the context.
        GLES20.glUseProgram(progId)


        // Standard alpha blending: the fragment's alpha weights it against what is already in the
        // framebuffer, which shows when backgroundColor has alpha below 1.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        programId = progId
    }

    /**
     * Creates, loads and compiles one shader of the given GL type and returns its handle so init
     * can attach it to the program.
     */
    private fun compileShader(type: Int, code: String): Int {
        // create shader
        val shaderId: Int = GLES20.glCreateShader(type)
        // attach shader source code
        GLES20.glShaderSource(shaderId, code)
        // compile shader
        GLES20.glCompileShader(shaderId)
        return shaderId
    }

    /**
     * Renders one frame. textureST transforms aTexCoord in the vertex shader and
     * transformedMVPMatrix transforms aPosition; both are 4x4 column-major arrays read from offset
     * 0.
     */
    fun draw(
        drawingWidth: Int,
        drawingHeight: Int,
        textureST: FloatArray,
        transformedMVPMatrix: FloatArray,
        filterModel: BlurSelection
    ) {

        // 刷新
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        // Maps the quad's -1..1 clip range onto the whole drawingWidth x drawingHeight surface.
        GLES20.glViewport(0, 0, drawingWidth, drawingHeight)

        GLES20.glUniformMatrix4fv(uMatrixSTLocation, 1, false, textureST, 0)
        GLES20.glUniformMatrix4fv(uMatrixMVPLocation, 1, false, transformedMVPMatrix, 0)

        // 传入frame宽高比例，左下、右上顶点纹理坐标
        GLES20.glUniform2fv(uFrameAspectRatioLocation, 1, frameAspectRatio, 0)
        // frameAspectRatio and frameBounds do not change after init, but they are uploaded on
        // every draw along with the background color.
        GLES20.glUniform4fv(uFrameBoundsLocation, 1, frameBounds, 0)

        // backgroundColor is read on each frame, so a setBackgroundColor call takes effect on the
        // next draw.
        GLES20.glUniform4fv(uBackgroundColorLocation, 1, backgroundColor, 0)


        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[0])
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vboIds[1])

        // vertex
        GLES20.glEnableVertexAttribArray(aPositionLocation)
        // Position: 3 floats at byte 0 of each 20-byte vertex in the bound VBO.
        GLES20.glVertexAttribPointer(
            aPositionLocation,
            3,
            GLES20.GL_FLOAT,
            false,
            5 * 4,
            0
        )

        // texture coordinate
        GLES20.glEnableVertexAttribArray(aTextureLocation)
        // Texture coordinate: 2 floats that start after the 3 position floats, at byte 12.
        GLES20.glVertexAttribPointer(
            aTextureLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            5 * 4,
            3 * 4
        )

        // The mask is reloaded only when the id changes, so a new maskPath under the same id is
        // not picked up.
        if (currentModelId != filterModel.id) {

            Log.i(
                "MYATest",
                "currentBlurModelId=$currentModelId blurFilterModelId:${filterModel.id} IP=${filterModel.maskPath}"
            );
            // The id is stored before loading, so a mask that fails to decode is not retried on
            // later draws for the same selection.
            currentModelId = filterModel.id;
            try {
                // decodeFile returns null for a file it cannot read or decode; that case becomes
                // an IOException so it lands in the same catch.
                val bitmap = BitmapFactory.decodeFile(filterModel.maskPath)
                    ?: throw IOException("Mask not readable: ${filterModel.maskPath}");
                // Uploads the bitmap as level 0 of the texture currently bound to GL_TEXTURE_2D,
                // taking the size and format from the bitmap.
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                // GL keeps its own copy after the upload, so the bitmap's pixels can be freed
                // right away.
                bitmap.recycle();

            } catch (e: IOException) {
                // A failure is only printed; drawing goes on with whatever the mask texture
                // already holds.
                e.printStackTrace()
            }
        }

        // external texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        // The sampler uniforms get unit numbers (0 for video, 1 for mask), not texture ids.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureIds[0])
        GLES20.glUniform1i(uExternalTextureLocation, 0)


        // mask
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[1])
        GLES20.glUniform1i(uMaskTextureLocation, 1)




        // Draws both triangles from the bound index VBO; the last argument is a byte offset into
        // that buffer.
        GLES20.glDrawElements(
            GLES20.GL_TRIANGLES,
            6,
            GLES20.GL_UNSIGNED_INT,
            0
        )

    }

    /**
     * Handle of the external OES texture that the shader samples as the video.
     */
    fun getVideoTextureId(): Int {
        return textureIds[0]
    }

    /**
     * Keeps the caller's array itself, so later changes to it also show up on following draws.
     * glUniform4fv reads four floats from it, as RGBA.
     */
    fun setBackgroundColor(backgroundColor: FloatArray) {
        this.backgroundColor = backgroundColor
    }
}
