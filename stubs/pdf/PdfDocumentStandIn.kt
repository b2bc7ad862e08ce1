/*
 * Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument): it is native code on a device,
 * and Robolectric, the app's host here, has none. A Robolectric shadow (robolectric.properties names it):
 * each page is a Canvas that keeps the text drawn on it, and writeTo writes a real PDF of that text
 * (Helvetica, at the same places and sizes). Bitmaps and shapes are not drawn. See README, "Stand-ins".
 */
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.OutputStream

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    private class Page(val pageWidth: Int, val pageHeight: Int) : Canvas() {
        val text = StringBuilder()
        override fun drawText(s: String, x: Float, y: Float, paint: Paint) {
            val escaped = s.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            text.append("BT /${if (paint.typeface.let { it == Typeface.DEFAULT_BOLD || it?.isBold == true }) "F2" else "F1"} ${paint.textSize} Tf $x ${pageHeight - y} Td ($escaped) Tj ET\n")
        }
    }
    private val pages = mutableListOf<Page>()

    @Implementation fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = PdfDocument.Page::class.java
        .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        .run { isAccessible = true; newInstance(Page(info.pageWidth, info.pageHeight), info) }
    @Implementation fun finishPage(page: PdfDocument.Page) { pages += page.canvas as Page }
    @Implementation fun close() {}
    @Implementation fun writeTo(out: OutputStream) {
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold >>")
        val kids = pages.map { p ->
            objects += "<< /Length ${p.text.length} >>\nstream\n${p.text}endstream"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.pageWidth} ${p.pageHeight}] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${objects.size} 0 R >>"
            "${objects.size} 0 R"
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }
}
