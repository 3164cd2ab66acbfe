/*
 * Shows a grid of Finnish characters and plays a character's sound when its cell is tapped.
 * onCreate sets the fonts and back handlers, then setupGridView finds the grid, loads the
 * characters through AppUtils into a CharacterAdapter, and attaches an item click listener that
 * forwards to onLetterClicked. That companion function reads the tapped item back from the adapter
 * by position and stores the new MediaPlayer in the activity's player field.
 */
package com.ixtebex.finnishforkid.funnyui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat
import app.base.FinnishCharacter
import app.topics.R
import app.topics.TypefaceCache
import app.topics.AppUtils
import app.topics.initDatabase
import app.topics.playAudioAsset

class CharactersForm : AppCompatActivity(), View.OnClickListener {
    private var gridView: GridView? = null
    private lateinit var characters: ArrayList<FinnishCharacter>

    private lateinit var adapter: CharacterAdapter
    private lateinit var customFont: Typeface
    private lateinit var  btnVowels: Button
    private lateinit var player: MediaPlayer


    /**
     * The grid must be found before loadCharacters runs, because loadCharacters sets the adapter
     * on it. The click listener reads the adapter only when a cell is tapped.
     */
    private fun setupGridView() {
        gridView = findViewById<View>(R.id.gridView) as? GridView
        loadCharacters()
        gridView!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>, view: View?, position: Int, id: Long ->
                onLetterClicked(
                    this,
                    parent,
                    view,
                    position,
                    id
                )

            }
    }

    private fun loadCharacters() {
        // Exceptions from loading are caught, which leaves the grid without an adapter.
        try {
            characters = AppUtils.loadFinnishCharacters(this)
            adapter = CharacterAdapter(this,R.layout.character_grid_item,   characters)
            gridView!!.adapter = adapter
        } catch (e: Exception) {
        }
    }

    /**
     * Only the two back views close the screen. Any other id, btnVowels included, falls through
     * without action.
     */
    override fun onClick(view: View) {
        val id = view.id
        if (id == R.id.btnBack)  {
            finish()
        } else if (id == R.id.layoutBack)  {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_characters)
        initDatabase(this)
        // The non-null assertion throws if the font cannot be loaded.
        customFont = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)!!
        var textView = findViewById<View>(R.id.textTitle) as? TextView
        if (textView != null) textView.typeface = customFont
        textView = findViewById<View>(R.id.textHeader) as? TextView
        if (textView != null) textView.typeface = customFont
        val backImageButton: ImageButton = findViewById<ImageButton>(R.id.btnBack)
        backImageButton.setOnClickListener(this)
        val backHomeButton: RelativeLayout = findViewById<RelativeLayout>(R.id.layoutBack)
        backHomeButton.setOnClickListener(this)
        btnVowels = findViewById<Button>(R.id.btnVowels)
        btnVowels.setOnClickListener(this)
        setupGridView()
    }

    companion object {
        /**
         * Builds the audio name by putting "finnishletter_." before the item's letter, then plays
         * it through a fresh player.
         */
        private fun onLetterClicked(
            form: CharactersForm,
            parent: AdapterView<*>,
            view: View?,
            position: Int,
            id: Long
        ) {
            val adapter = form.adapter
            val finnishCharacter = adapter.getItem(position)
            form.player = MediaPlayer()
            val audioFileName = "finnishletter_." + finnishCharacter!!.letter
            playAudioAsset(form,audioFileName, form.player)
        }
    }

    /**
     * Shows each character's label and word through cached views. It is an inner class so it can
     * use the activity as the inflater's context.
     */
    private inner class CharacterAdapter(
        context: Context,
        private val layoutResId: Int,
        private val items: ArrayList<FinnishCharacter>
    ) : ArrayAdapter<FinnishCharacter?>(context, layoutResId, items) {

        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup
        ): View {
            var view = convertView
            val holder: ViewHolder
            if (view == null) {
                val inflater = (context as Activity).layoutInflater
                view = inflater.inflate(layoutResId, parent, false)
                holder = ViewHolder().apply {
                    titleView = view.findViewById<TextView>(R.id.textLabel)
                    subtitleView = view.findViewById<TextView>(R.id.textWord)
                }
                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val item = items[position] // non-null now
            holder.titleView?.text = item.label
            holder.subtitleView?.text = item.word
            // Autosizing is set on each bind, so the word shrinks between sizes 8 and 20 to fit
            // its cell.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.subtitleView!!, 8, 20, 1, 2)

            return view
        }
    }

    /**
     * Caches the label and word views in the row tag so that rebinding skips findViewById.
     */
    class ViewHolder {
        var titleView: TextView? = null
        var subtitleView: TextView? = null
    }
}
