/*
 * Shows an intro screen where the user picks a language from a fixed list and then moves on.
 * onCreate binds the views, fills the list, attaches the adapter and scrolls to the current
 * choice, in that order, because the adapter and the scroll step read the list that
 * populateLanguages builds. Tapping a row stores its code in selectedLanguage and redraws the
 * list, so the adapter highlights that row. The continue button passes the chosen code to
 * IntroAvatarForm as the "langid_intro" extra; the other button writes a preference flag and opens
 * StartScreenForm in a fresh task.
 */
package com.ixtebex.finnishforkid.funnyui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import app.base.BaseActivity
import app.base.LanguageItem
import app.topics.R
import app.topics.TypefaceCache

class ChooseLanguageForm : BaseActivity(), View.OnClickListener {
    private lateinit var adapter: LanguageAdapter
    private lateinit var data: ArrayList<LanguageItem>
    private lateinit var lstList: ListView
    private lateinit var btnContinue: Button
    private lateinit var btnSkip: Button

    /**
     * Code of the highlighted row, "en" until a row is tapped; getView compares against it and the
     * continue intent sends it.
     */
    private var selectedLanguage = "en"
    /**
     * getView tags each row button with its LanguageItem, so the listener reads the code from the
     * tag; notifyDataSetChanged makes every visible row rebind and pick its background again.
     */
    private val rowClickListener = View.OnClickListener { view ->
        // set the selected
        val language = view.getTag() as LanguageItem
        selectedLanguage = language.code
        adapter.notifyDataSetChanged()
    }

    private fun scrollToSelectedLanguage() {
        try {
            // When the choice is "en" no search runs and the list stays at its current position.
            if (selectedLanguage != "en") {
                for (i in data.indices) {
                    // Stops at the first matching code; setSelection scrolls the list so row i is
                    // shown. If no code matches, nothing scrolls.
                    if (data[i].code == selectedLanguage) {
                        lstList.setSelection(i)
                        break
                    }
                }
            }
        } catch (ex: Exception) {
            // ignore
        }
    }

    /**
     * Needs lstList and data to be assigned first, since reading an unassigned lateinit property
     * throws; the empty catch would swallow that and leave the list without an adapter.
     */
    private fun setupAdapter() {
        try {
            adapter = LanguageAdapter(this, R.layout.listview_row_language, data)
            lstList.setAdapter(adapter)
        } catch (ex: Exception) {
        }
    }

    /**
     * Builds a new list on each call. The add order is the on-screen order, and each first
     * argument is the code that selectedLanguage stores.
     */
    private fun populateLanguages() {
        data = ArrayList<LanguageItem>()
        data.add(LanguageItem("ar", "Arabic (\u0627\u0644\u0639\u0631\u0628\u064a\u0629)"))
        data.add(LanguageItem("bn", "Bengali (\u09ac\u09be\u0982\u09b2\u09be)"))
        data.add(LanguageItem("cns", "Chinese - Simplified (\u7b80\u4f53\u4e2d\u6587)"))
        data.add(LanguageItem("cnt", "Chinese - Traditional (\u7e41\u4f53\u4e2d\u6587)"))
        data.add(LanguageItem("cs", "Czech (\u010ce\u0161tina)"))
        data.add(LanguageItem("da", "Danish (Dansk)"))
        data.add(LanguageItem("nl", "Dutch (Nederlands)"))
        data.add(LanguageItem("en", "English"))
        data.add(LanguageItem("fi", "Finnish (Suomi)"))
        data.add(LanguageItem("fr", "French (Fran\u00e7ais)"))
        data.add(LanguageItem("de", "German (Deutsch)"))
        data.add(LanguageItem("gr", "Greek (\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac)"))
        data.add(LanguageItem("he", "Hebrew (\u05e2\u05b4\u05d1\u05e8\u05b4\u05d9\u05ea)"))
        data.add(LanguageItem("hi", "Hindi (\u0939\u093f\u0928\u094d\u0926\u0940)"))
        data.add(LanguageItem("hu", "Hungarian (Magyar)"))
        data.add(LanguageItem("id", "Indonesian (Bahasa Indonesia)"))
        data.add(LanguageItem("it", "Italian (Italiano)"))
        data.add(LanguageItem("ja", "Japanese (\u65e5\u672c\u8a9e)"))
        data.add(LanguageItem("ko", "Korean (\ud55c\uad6d\uc5b4)"))
        data.add(LanguageItem("ms", "Malay (Bahasa Melayu)"))
        data.add(LanguageItem("nb", "Norwegian (Norsk)"))
        data.add(LanguageItem("po", "Polish (Polski)"))
        data.add(LanguageItem("pt", "Portuguese (Portugu\u00eas)"))
        data.add(LanguageItem("ro", "Romanian (Rom\u00e2n\u0103)"))
        data.add(LanguageItem("ru", "Russian (\u0420\u0443\u0441\u0441\u043a\u0438\u0439)"))
        data.add(LanguageItem("es", "Spanish (Espa\u00f1ol)"))
        data.add(LanguageItem("sv", "Swedish (Svenska)"))
        data.add(LanguageItem("th", "Thai (\u0e44\u0e17\u0e22)"))
        data.add(LanguageItem("tr", "Turkish (T\u00fcrk)"))
        data.add(LanguageItem("uk", "Ukrainian (\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430 \u043c\u043e\u0432\u0430)"))
        data.add(LanguageItem("vi", "Vietnamese (Ti\u1ebfng Vi\u1ec7t)"))
    }

    fun markIntroShown() {
        // Mode 0 is the private mode; apply saves the "show_intro" flag in the background without
        // blocking this thread.
        val shp = getSharedPreferences("MyApp", 0)
        val editor = shp.edit()
        editor.putBoolean("show_intro", true)
        editor.apply()
    }

    override fun onClick(view: View?) {
        // A null view gives a null id, which matches neither branch, so the click does nothing.
        val id: Int? = view?.getId()
        if (id == R.id.btnContinueLanguages) {
            // going to the continue avatar
            val intent = Intent(this, IntroAvatarForm::class.java)
            intent.putExtra("langid_intro", selectedLanguage)
            startActivity(intent)
        } else if (id == R.id.btnContinueAvatar) {
            // go to the start screen
            markIntroShown()
            val intent = Intent(this, StartScreenForm::class.java)
            // NEW_TASK together with CLEAR_TASK removes the activities already in the task, so
            // Back from the start screen does not return to the intro screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
    }

    /**
     * Keeps the row's button so a recycled row is rebound without another findViewById.
     */
    private class ContentViewHolder {
        var button: Button? = null
    }

    /**
     * Inner so rows can read selectedLanguage and share rowClickListener; a null context makes the
     * !! throw when the adapter is created.
     */
    private inner class LanguageAdapter(
        context: Context?,
        textViewResourceId: Int, objects: ArrayList<LanguageItem>
    ) :
        ArrayAdapter<LanguageItem?>(context!!, textViewResourceId, objects) {
        private val items: ArrayList<LanguageItem>
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ContentViewHolder
            // A new row is inflated and tagged with a holder only when there is no recycled view;
            // otherwise the holder comes back from the view's tag.
            if (convertView == null) {
                // inflate the row view
                val layoutInflater: LayoutInflater =
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = layoutInflater.inflate(R.layout.listview_row_language, null)

                // inflate holder view
                holder = ContentViewHolder()
                holder.button = convertView?.findViewById<Button>(R.id.btnLanguageItem)
                holder.button?.setOnClickListener(rowClickListener)

                // tag the content view with the holder
                convertView.tag = holder
            } else {
                holder = convertView.getTag() as ContentViewHolder
            }

            val item: LanguageItem = items.get(position)
            // Retagging on every bind makes a recycled button report the item now at this
            // position, not the one it showed before.
            holder.button?.setTag(item)
            holder.button?.setTypeface(TypefaceCache.loadTypeface(("fonts/Dosis-Regular.ttf"), getContext()))
            holder.button?.text = item.label
            // The default background is set first because a recycled row may still carry the
            // selected one; for example, after moving from "fi" to "de", the "fi" row is reset
            // here and only the "de" row is switched to the selected background.
            holder.button?.setBackgroundResource(R.drawable.language_bg)
            if (item.code == selectedLanguage) {
                holder.button?.setBackgroundResource(R.drawable.language_selected_bg)
            }
            return convertView!!
        }

        init {
            this.items = objects
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, which would otherwise find no
        // views.
        setContentView((R.layout.activity_intro_language))

        // set the fonts
        val textView33: TextView = findViewById<TextView>(R.id.textView33)
        textView33.setTypeface(TypefaceCache.loadTypeface(("fonts/Dosis-Bold.ttf"), this))

        // bind the buttons and set their fonts
        btnContinue = findViewById<Button>(R.id.btnContinueLanguages)
        btnSkip = findViewById<Button>(R.id.btnContinueAvatar)
        btnContinue.setOnClickListener(this)
        btnSkip.setOnClickListener(this)
        btnContinue.setTypeface(TypefaceCache.loadTypeface(("fonts/Dosis-Bold.ttf"), this))
        btnSkip.setTypeface(TypefaceCache.loadTypeface(("fonts/Dosis-Bold.ttf"), this))

        // bind the language list
        lstList = findViewById<ListView>(R.id.lstLanguages)
        // Fills data before setupAdapter hands it to the adapter, and before the scroll step
        // searches it.
        populateLanguages()
        setupAdapter()

        // scroll to the selected language
        scrollToSelectedLanguage()
    }
}
