/*
 * Robolectric shadows that let tests open a PDF file with PdfRenderer. The renderer shadow counts
 * pages from the file's raw bytes. openPage builds a real Page through its constructor, and the
 * page shadow gives each page one fixed size and draws nothing.
 */
package com.calnovio.sallialayh

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream

/** Test stand-in for the device's PDF renderer, which Robolectric lacks: counts the file's pages and draws nothing. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var real: PdfRenderer
    private var pages = 0

    @Implementation fun __constructor__(pfd: ParcelFileDescriptor) {
        // ISO-8859-1 maps each byte to exactly one char, so the bytes can be searched as text.
        val pdf = FileInputStream(pfd.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        // The \b after Page leaves out "/Type /Pages", because an s follows with no word boundary.
        // "/Type/Page" and "/Type /Page" each count once.
        pages = Regex("/Type\\s*/Page\\b").findAll(pdf).count()
    }

    @Implementation fun getPageCount() = pages

    /**
     * The call to the (PdfRenderer, int) constructor is handled by ShadowPdfPage.__constructor__,
     * which does nothing.
     */
    @Implementation fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation fun close() {}
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    @Implementation fun __constructor__(renderer: PdfRenderer, index: Int) {}
    @Implementation fun getWidth() = 300
    @Implementation fun getHeight() = 480
    @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {}
    @Implementation fun close() {}
}
