/*
 * Shows a dialog that lists the app's languages. Tapping a language saves its code through
 * UserPrefs and closes the dialog. onCreate reads the saved language first, then must call
 * loadLanguages, setupAdapter and selectCurrentLanguage in that order, because each step uses
 * state set by the one before. The adapter reuses row views through a ViewHolder and tags each row
 * button with its LanguageItem, so the shared click listener can read back which language was
 * chosen.
 */
package app.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TypefaceCache
import app.topics.UserPrefs
import com.ixtebex.finnishforkid.R.id as ViewIds

class LanguageDialog(private var ctx: Context) : Dialog(ctx), View.OnClickListener {

    /**
     * Stays empty until onCreate reads the stored preference. It is compared with each
     * LanguageItem code to highlight and scroll to the matching row.
     */
    private var currentLanguage = ""

    private lateinit var lstList: ListView
    private lateinit var data: ArrayList<LanguageItem>
    private lateinit var adapter: LanguageAdapter

    /**
     * Rebuilds the list from scratch, and this order is the display order. A row is highlighted
     * only when its code here equals the string UserPrefs returns.
     */
    private fun loadLanguages() {
	data = ArrayList()

	data.add(LanguageItem("ar", "Arabic (العربية)"))
	data.add(LanguageItem("bn", "Bengali (বাংলা)"))
	data.add(LanguageItem("cns", "Chinese - Simplified (简体中文)"))
	data.add(LanguageItem("cnt", "Chinese - Traditional (繁体中文)"))
	data.add(LanguageItem("cs", "Czech (Čeština)"))
	data.add(LanguageItem("da", "Danish (Dansk)"))
	data.add(LanguageItem("nl", "Dutch (Nederlands)"))
	data.add(LanguageItem("en", "English"))
	data.add(LanguageItem("fi", "Finnish (Suomi)"))
	data.add(LanguageItem("fr", "French (Français)"))
	data.add(LanguageItem("de", "German (Deutsch)"))
	data.add(LanguageItem("gr", "Greek (Ελληνικά)"))
	data.add(LanguageItem("he", "Hebrew (עִבְרִית)"))
	data.add(LanguageItem("hi", "Hindi (हिन्दी)"))
	data.add(LanguageItem("hu", "Hungarian (Magyar)"))
	data.add(LanguageItem("id", "Indonesian (Bahasa Indonesia)"))
	data.add(LanguageItem("it", "Italian (Italiano)"))
	data.add(LanguageItem("ja", "Japanese (日本語)"))
	data.add(LanguageItem("ko", "Korean (한국어)"))
	data.add(LanguageItem("ms", "Malay (Bahasa Melayu)"))
	data.add(LanguageItem("nb", "Norwegian (Norsk)"))
	data.add(LanguageItem("po", "Polish (Polski)"))
	data.add(LanguageItem("pt", "Portuguese (Português)"))
	data.add(LanguageItem("ro", "Romanian (Română)"))
	data.add(LanguageItem("ru", "Russian (Русский)"))
	data.add(LanguageItem("es", "Spanish (Español)"))
	data.add(LanguageItem("sv", "Swedish (Svenska)"))
	data.add(LanguageItem("th", "Thai (ไทย)"))
	data.add(LanguageItem("tr", "Turkish (Türk)"))
	data.add(LanguageItem("uk", "Ukrainian (українська мова)"))
	data.add(LanguageItem("vi", "Vietnamese (Tiếng Việt)"))
    }

    /**
     * If building or attaching the adapter throws, the exception is caught and dropped, and the
     * list shows no rows.
     */
    private fun setupAdapter() {
	try {
	    adapter = LanguageAdapter(ctx, LayoutIds.languageItem, data)
	    lstList.adapter = adapter
	} catch (e: Exception) {
	} finally {
	}
    }

    private val itemClickListener = View.OnClickListener { v ->
	onItemClicked(v)
    }

    /**
     * Relies on the LanguageItem that getView put in the button's tag. A view without that tag
     * makes the cast throw.
     */
    private fun onItemClicked(v: View) {
	val item = v.tag as LanguageItem

	UserPrefs.setLanguage(ctx, item.code)
	dismiss()
    }

    /**
     * Scans in order and stops at the first match. For example, a stored "fi" is at index 8, so
     * the list moves to position 8. If no code matches, the selection is left alone.
     */
    private fun selectCurrentLanguage() {
	try {
	    for (i in 0 until data.size) {
		if (data[i].code == currentLanguage) {
		    lstList.setSelection(i)
		    break
		}
	    }
	} catch (e: java.lang.Exception) {
	}
    }

    /**
     * Only the close button is registered with this listener. Row buttons use itemClickListener
     * instead.
     */
    override fun onClick(v: View?) {
	if (v?.id == ViewIds.btnClose) dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
	super.onCreate(savedInstanceState)
	setContentView(LayoutIds.languageDialog)

	this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

	currentLanguage = UserPrefs.getLanguage(ctx)
	lstList = findViewById<ListView>(ViewIds.languageList)

	findViewById<ImageButton>(ViewIds.btnClose).setOnClickListener(this)

	loadLanguages()
	setupAdapter()
	selectCurrentLanguage()
    }

    private inner class LanguageAdapter(
	ctx: Context, resource: Int, private val items: ArrayList<LanguageItem>
    ) : ArrayAdapter<LanguageItem>(ctx, resource, items) {
	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
	    val view: View
	    val holder: ViewHolder
	    // For a new row, the button is found and given the shared listener once. The holder is
	    // then kept in the view's tag, so recycled rows skip findViewById.
	    if (convertView == null) {
		val vi = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		view = vi.inflate(LayoutIds.languageItem, null)

		holder = ViewHolder()
		holder.button = view.findViewById(ViewIds.btnLanguage)
		holder.button?.setOnClickListener(itemClickListener)

		view.tag = holder
	    } else {
		view = convertView
		holder = convertView.tag as ViewHolder
	    }

	    val item = items[position]

	    holder.button?.tag = item
	    holder.button?.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", context)
	    holder.button?.text = item.label
	    // Sets the plain background first, because a recycled row may still carry the selected
	    // background from another position.
	    holder.button?.setBackgroundResource(DrawableIds.languageButton)
	    if (item.code == currentLanguage) holder.button?.setBackgroundResource(DrawableIds.languageButtonSelected)

	    return view
	}
    }

    private class ViewHolder() {
	var button: Button? = null
    }
}
