/*
 * Builds a quotation PDF of A4-sized pages from the form fields and shares it through a chooser.
 * onCreate loads the company name and logo and fills the autocomplete lists, then the export
 * button runs exportPdf. exportPdf draws fixed lines through line and the scope text through wrap,
 * and shifts every later line by dy once the scope grows past its space.
 */
package com.zenlelin.finance

import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.util.Base64
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.zenlelin.finance.databinding.ActivityQuotationBinding
import java.io.File
import java.time.LocalDate

class QuotationActivity : AppCompatActivity() {
    private lateinit var binding: ActivityQuotationBinding
    /**
     * Set in onCreate before the export listener is attached, so exportPdf can read it for the
     * heading.
     */
    private lateinit var companyName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQuotationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        NavigationChrome.attach(this, false)
        val db = FinanceDb(this)
        // A stored but blank name gets the same default as a missing one.
        companyName = db.setting("company_name", "Example Company").ifBlank { "Example Company" }
        binding.quotationHeading.text = companyName
        val logo = filesDir.resolve("company_logo")
        // Restore the logo file from the base64 copy kept in settings
        if (!logo.exists()) runCatching { db.setting("company_logo_base64")!!.takeIf(String::isNotBlank)?.let { logo.writeBytes(Base64.decode(it, Base64.NO_WRAP)) } }
        if (logo.exists()) binding.companyLogo.setImageBitmap(BitmapFactory.decodeFile(logo.path))
        binding.client.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, db.suggestions("client")))
        binding.title.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, db.suggestions("description")))
        binding.export.setOnClickListener { exportPdf() }
    }

    private fun exportPdf() {
        val client = binding.client.text.toString().trim()
        val amount = binding.amount.text.toString().trim()
        // Nothing is drawn or written unless both fields hold non-blank text.
        if (client.isBlank() || amount.isBlank()) { Toast.makeText(this, "Client and amount are required", Toast.LENGTH_SHORT).show(); return }
        // Pages are 595 by 842 points; page and c are vars because newPage replaces them with the
        // next page.
        val pdf = PdfDocument(); var page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create()); var c = page.canvas; val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 12f }
        // The logo is scaled into a 60 by 60 box whose right edge is at 102.
        val logo = filesDir.resolve("company_logo"); if (logo.exists()) BitmapFactory.decodeFile(logo.path)?.let { c.drawBitmap(it, null, Rect(42, 22, 102, 82), p) }
        p.textSize = 22f
        p.typeface = Typeface.DEFAULT_BOLD
        // The name starts at 120 to clear the logo box; the test is whether the file exists, not
        // whether it decoded.
        c.drawText(companyName.uppercase(), if (logo.exists()) 120f else 42f, 55f, p)
        line(p, c, "PROJECT QUOTATION & ESTIMATE", 92f, 17f, true)
        line(p,c,"Date: ${LocalDate.now()}",120f)
        line(p,c,"Prepared for: $client",143f,bold=true)
        line(p,c,"Contact: ${binding.contact.text}",164f)
        line(p,c,"Project: ${binding.title.text}",190f,bold=true)
        line(p,c,"Scope / Deliverables",225f,14f,true)
        // At 18 per line from 250, thirteen lines fit before the total at 485. A longer scope moves
        // the total and terms below it; text that would pass 800 goes on a new page from 60.
        var pages = 1; val newPage = { pdf.finishPage(page); page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, ++pages).create()); c = page.canvas; c }
        // p still holds the 14 bold set by the line above. end is the y where the next line would
        // go.
        val end = c.wrap(p,binding.scope.text.toString(),42f,250f,510f,newPage)
        // On page one the shift starts only past 484: fourteen scope lines give end 502, so dy is
        // 18 and the total sits at 503. On a later page end uses that page's coordinates, so dy
        // may be negative: end 100 gives dy -384 and the total at 101.
        var dy = if (pages == 1) maxOf(0f, end - 484f) else end - 484f
        // The last footer line sits at 665+dy; if that passes 800 the whole block moves to a fresh
        // page. For example, dy 200 gives 865, so the total goes to 60 and the last line to 240.
        if (665f + dy > 800f) { newPage(); dy = 60f - 485f }
        line(p,c,"Estimated Total: Kshs $amount",485f+dy,15f,true)
        line(p,c,"PAYMENT TERMS",535f+dy,14f,true)
        line(p,c,"A 60% deposit must be paid before the project starts.",560f+dy)
        line(p,c,"10% of the deposit is non-refundable if the client cancels or postpones.",580f+dy)
        line(p,c,"Payment Details",620f+dy,14f,true)
        line(p,c,"Till Number: 0000000",645f+dy)
        line(p,c,"Name: Example Company",665f+dy)
        pdf.finishPage(page)
        // Each character outside A-Z, a-z and 0-9 becomes an underscore, so "A&B Ltd" gives
        // Quotation_A_B_Ltd.pdf. The same client name overwrites the earlier file.
        val dir=File(cacheDir,"quotations").apply{mkdirs()}; val file=File(dir,"Quotation_${client.replace(Regex("[^A-Za-z0-9]"),"_")}.pdf")
        // writeTo must run before close.
        file.outputStream().use{pdf.writeTo(it)}; pdf.close()
        // The authority must match a FileProvider that can serve this cache path, or getUriForFile
        // throws.
        val uri=FileProvider.getUriForFile(this,"$packageName.files",file)
        // The read grant lets the chosen app open the content URI.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply{type="application/pdf";putExtra(Intent.EXTRA_STREAM,uri);addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)},"Share quotation"))
    }

    /**
     * Size and typeface are set on the shared Paint on each call, so wrap keeps whatever the last
     * call set. Text starts at x 42.
     */
    private fun line(p:Paint,c:Canvas,s:String,y:Float,size:Float=12f,bold:Boolean=false){p.textSize=size;p.typeface=if(bold)Typeface.DEFAULT_BOLD else Typeface.DEFAULT;c.drawText(s,42f,y,p)}
    /**
     * Uses the Paint as last set, so scope draws at 14 bold; blank lines emit nothing. A line whose
     * y would pass 800 goes at 60 on the canvas that newPage gives; the result is the next line's y.
     */
    private fun Canvas.wrap(p:Paint,text:String,x:Float,y:Float,max:Float,newPage:()->Canvas):Float{var cv=this;var yy=y;fun draw(s:String){if(yy>800f){cv=newPage();yy=60f};cv.drawText(s,x,yy,p);yy+=18f};text.lines().forEach{line->var current="";line.split(' ').forEach{word->val test=if(current.isEmpty())word else "$current $word";if(p.measureText(test)>max){draw(current);current=word}else current=test};if(current.isNotEmpty())draw(current)};return yy}
}
