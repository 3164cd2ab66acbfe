/*
 * Shows the child's sticker collection as three grids inside a ViewFlipper, one grid per set,
 * switched by three tab buttons. onCreate binds the views and fonts, then initGrids reads
 * per-sticker counts from the course, builds one list per set with a zero count for anything not
 * found, and hands each list to its own adapter. The adapters draw collected stickers in full and
 * uncollected ones as a "_w" variant, with the count in the custom font. Tapping a collected
 * sticker in the first grid opens a detail panel with its image and asset text, and tapping that
 * image plays a random animation.
 */
package com.ixtebex.finnishforkid.funnyui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo

import com.bumptech.glide.request.RequestOptions

import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.TypefaceCache
import app.topics.AppUtils
import app.topics.getCourse
import app.topics.initDatabase
import app.topics.padNumber
import app.topics.randomInt
import app.topics.readAssetText
import com.ixtebex.finnishforkid.R.id as ViewIds

import app.base.BaseActivity

/**
 * Handles clicks for every button in the screen through one onClick, dispatched by view id.
 */
class StickersForm : BaseActivity(), View.OnClickListener {
    /**
     * Stays null if the layout has no GridView under this id, because initGrids binds it with a
     * safe cast.
     */
    private var gridCounts: GridView? = null
    private var countAdapter: StickerCountAdapter? = null
    /**
     * Assigned only inside loadStickerData, so it must not be read before initGrids has run.
     */
    private lateinit var data1: ArrayList<StickerCountItem>

    private var gridNames: GridView? = null
    private var nameAdapter: StickerNameAdapter? = null
    private lateinit var data2: ArrayList<StickerNameItem>

    private var gridAssets: GridView? = null
    private var assetAdapter: StickerGroupAdapter? = null
    private lateinit var data3: ArrayList<StickerNameItem>

    /**
     * Bold font set in onCreate before initGrids; all three adapters apply it to every count label
     * in getView.
     */
    private lateinit var customFont: Typeface
    /**
     * Detail panel for one sticker; starts invisible, is shown by showSticker and hidden again by
     * the close button.
     */
    private lateinit var relDetail: RelativeLayout
    private lateinit var imgImage: ImageView
    private lateinit var textInfo: TextView
    private lateinit var btnSet1: Button
    private lateinit var btnSet2: Button
    private lateinit var btnSet3: Button
    private lateinit var viewFlipper: ViewFlipper

    /**
     * Each branch plays an 800 ms, non-repeating effect on the detail image with the same pivot
     * and interpolator. Any drawn value other than 0, 1, 2 or 4 falls through to Bounce.
     */
    private fun playRandomAnimation() {
        when (randomInt(0, 4)) {
            0 -> YoYo.with(Techniques.Shake).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).playOn(imgImage)
            1 -> YoYo.with(Techniques.Tada).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).playOn(imgImage)
            2 -> YoYo.with(Techniques.Pulse).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).playOn(imgImage)
            4 -> YoYo.with(Techniques.Flash).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).playOn(imgImage)
            else -> YoYo.with(Techniques.Bounce).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(800).repeat(0).playOn(imgImage)
        }
    }

    /**
     * loadStickerData has to run before the click listener is used, because the listener reads
     * countAdapter, which loadStickerData creates.
     */
    private fun initGrids() {
        gridCounts = findViewById<View>(ViewIds.gridSet1) as? GridView
        gridNames = findViewById<View>(ViewIds.gridSet2) as? GridView
        gridAssets = findViewById<View>(ViewIds.gridSet3) as? GridView

        loadStickerData()
        // Only the first set opens the detail panel; taps in the other two grids have no listener.
        gridCounts!!.setOnItemClickListener { adapter, _, position, _ ->
            run {
                val item = countAdapter!!.getItem(position)!!
                showSticker(item)
            }
        }
    }

    /**
     * Builds the three sets in turn; each slot starts at count 0 and takes its count from the
     * first stored record that matches it. An exception at any step is caught and ignored, so the
     * sets after the failing one get no adapter and their grids stay empty.
     */
    private fun loadStickerData() {
        try {
            val wordsCount = getCourse()!!.loadStickers()

            data1 = arrayListOf()
            // Ids 1 to 36. For example, if loadStickers returns a record with id 5 and count 3,
            // slot 5 shows 3, and an id with no record keeps 0.
            for (i in 1 until 37) {
                val item = StickerCountItem(i, 0)
                val find = wordsCount.firstOrNull { it.id == i }

                if (find != null) {
                    item.count = find.count
                }

                data1.add(item)
            }

            countAdapter = StickerCountAdapter(this@StickersForm, LayoutIds.stickerItem, data1)
            gridCounts!!.adapter = countAdapter

            val wordsCountV2 = getCourse()!!.loadStickersV2()

            data2 = arrayListOf()
            // Slots 1 to 45 are matched by the name AppUtils.getImageName gives for each index,
            // not by a numeric id.
            for (i in 1 until 46) {
                val name = AppUtils.getImageName(i)
                val item = StickerNameItem(name, 0)
                val find = wordsCountV2.firstOrNull { it.stickerName == item.stickerName }

                if (find != null) {
                    item.count = find.count
                }


                data2.add(item)
            }

            nameAdapter = StickerNameAdapter(this@StickersForm, LayoutIds.stickerItem, data2)
            gridNames!!.adapter = nameAdapter

            val wordsS3Count = getCourse()!!.loadS3Stickers()

            data3 = arrayListOf()
            // Slots 1 to 18 use keys from AppUtils.getS3ImageKey, matched by name in the same way.
            for (i in 1 until 19) {
                val name = AppUtils.getS3ImageKey(i)
                val item = StickerNameItem(name, 0)
                val find = wordsS3Count.firstOrNull { it.stickerName == item.stickerName }

                if (find != null) {
                    item.count = find.count
                }


                data3.add(item)
            }

            assetAdapter = StickerGroupAdapter(this@StickersForm, LayoutIds.stickerItem, data3)
            gridAssets!!.adapter = assetAdapter
        } catch (e: Exception) {

        } finally {

        }

    }

    /**
     * Takes index 1 to 3; the flipper child is index minus one, so tab 2 shows child 1. The chosen
     * tab's text turns #3A78FF and the other two #ADC6E3. Any other index changes no colours.
     */
    private fun selectTab(index: Int) {
        viewFlipper.displayedChild = index - 1

        when (index) {
            1 -> {
                btnSet1.setTextColor(Color.parseColor("#3A78FF"))
                btnSet2.setTextColor(Color.parseColor("#ADC6E3"))
                btnSet3.setTextColor(Color.parseColor("#ADC6E3"))
            }
            2 -> {
                btnSet2.setTextColor(Color.parseColor("#3A78FF"))
                btnSet1.setTextColor(Color.parseColor("#ADC6E3"))
                btnSet3.setTextColor(Color.parseColor("#ADC6E3"))
            }
            3 -> {
                btnSet2.setTextColor(Color.parseColor("#ADC6E3"))
                btnSet1.setTextColor(Color.parseColor("#ADC6E3"))
                btnSet3.setTextColor(Color.parseColor("#3A78FF"))
            }
        }
    }

    /**
     * Does nothing for a sticker with count 0, so uncollected stickers never open the detail
     * panel. The drawable name and the info text path share the same padded id, so both must exist
     * under matching names.
     */
    private fun showSticker(item: StickerCountItem) {
        if (item.count > 0) {
            relDetail.visibility = View.VISIBLE
            Glide.with(this)
                    .load(AppUtils.getDrawableId(this, "sticker_${padNumber(item.id)}"))
                    .apply(RequestOptions().placeholder(DrawableIds.stickerDefault).error(DrawableIds.stickerDefault).override(220, 220))
                    .into(imgImage)

            YoYo.with(Techniques.BounceInDown).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateDecelerateInterpolator()).delay(0).duration(600).repeat(0).playOn(imgImage)
            // Reads the description from assets at data/stickers/sticker_<padded id>.txt.
            textInfo.text = readAssetText(this, "data/stickers/sticker_${padNumber(item.id)}.txt")
        }
    }

    /**
     * Renders the first set, resolving each image from a drawable resource named after the numeric
     * id.
     */
    private inner class StickerCountAdapter(context: Context, private val layoutResourceId: Int, private val data: ArrayList<StickerCountItem>) : ArrayAdapter<StickerCountItem>(context, layoutResourceId, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: ViewHolder

            // A new row is inflated only when there is no recycled view; its label and image are
            // kept in a ViewHolder stored in the row's tag, so reused rows skip the lookups.
            if (row == null) {
                // The context is the StickersForm passed in by loadStickerData, so the cast to
                // Activity holds for the adapters built there.
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder()
                holder.label = row!!.findViewById<TextView>(ViewIds.textCount)
                holder.image = row.findViewById<ImageView>(ViewIds.imgItem)
                holder.image!!.maxHeight = 120
                holder.image!!.maxWidth = 120
                row.tag = holder
            } else {
                // A recycled row always carries the ViewHolder set when it was first inflated.
                holder = row.tag as ViewHolder
            }

            val item = data[position]
            holder.label!!.setTypeface(customFont)
            holder.label!!.text = item.count.toString()

            // Collected stickers are shown in colour, missing ones in their "_w" variant
            if (item.count > 0) {
                // Collected stickers load at 170 px, uncollected ones at 150 px.
                Glide.with(this@StickersForm).load(AppUtils.getDrawableId(this@StickersForm, "sticker_${padNumber(item.id)}"))
                        .apply(RequestOptions().placeholder(DrawableIds.stickerDefault).error(DrawableIds.stickerDefault).override(170, 170))
                        .into(holder.image!!)
            } else {
                Glide.with(this@StickersForm).load(AppUtils.getDrawableId(this@StickersForm, "sticker_${padNumber(item.id)}_w"))
                        .apply(RequestOptions().placeholder(DrawableIds.stickerDefault).error(DrawableIds.stickerDefault).override(150, 150))
                        .into(holder.image!!)
            }

            return row
        }
    }

    /**
     * Renders the second set from asset files under images/stickers, named by stickerName instead
     * of a drawable id.
     */
    private inner class StickerNameAdapter(context: Context, private val layoutResourceId: Int, private val data: ArrayList<StickerNameItem>) : ArrayAdapter<StickerNameItem>(context, layoutResourceId, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: ViewHolder

            if (row == null) {
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder()
                holder.label = row!!.findViewById<TextView>(ViewIds.textCount)
                holder.image = row.findViewById<ImageView>(ViewIds.imgItem)
                holder.image!!.maxHeight = 120
                holder.image!!.maxWidth = 120
                row.tag = holder
            } else {
                holder = row.tag as ViewHolder
            }

            val item = data[position]
            holder.label!!.setTypeface(customFont)
            holder.label!!.text = item.count.toString()

            if (item.count > 0) {
                Glide.with(this@StickersForm).load("file:///android_asset/images/stickers/${item.stickerName}.png")
                        .apply(RequestOptions().placeholder(DrawableIds.stickerDefault).error(DrawableIds.stickerDefault).override(170, 170))
                        .into(holder.image!!)
            } else {
                // The "_w" suffix is appended before the extension, giving <name>_w.png for
                // stickers not yet collected.
                Glide.with(this@StickersForm).load("file:///android_asset/images/stickers/${item.stickerName}_w.png")
                        .apply(RequestOptions().placeholder(DrawableIds.stickerDefault).error(DrawableIds.stickerDefault).override(150, 150))
                        .into(holder.image!!)
            }

            return row
        }
    }

    /**
     * Draws the third set with the same row recycling, asset paths and sizes as
     * StickerNameAdapter; only the data list differs.
     */
    private inner class StickerGroupAdapter(context: Context, private val layoutResourceId: Int, private val data: ArrayList<StickerNameItem>) : ArrayAdapter<StickerNameItem>(context, layoutResourceId, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var row = convertView
            val holder: ViewHolder

            if (row == null) {
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder()
                holder.label = row!!.findViewById<TextView>(ViewIds.textCount)
                holder.image = row.findViewById<ImageView>(ViewIds.imgItem)
                holder.image!!.maxHeight = 120
                holder.image!!.maxWidth = 120
                row.tag = holder
            } else {
                holder = row.tag as ViewHolder
            }

            val item = data[position]
            holder.label!!.setTypeface(customFont)
            holder.label!!.text = item.count.toString()

            if (item.count > 0) {
                Glide.with(this@StickersForm).load("file:///android_asset/images/stickers/${item.stickerName}.png")
                        .apply(RequestOptions().placeholder(DrawableIds.stickerDefault).error(DrawableIds.stickerDefault).override(170, 170))
                        .into(holder.image!!)
            } else {
                Glide.with(this@StickersForm).load("file:///android_asset/images/stickers/${item.stickerName}_w.png")
                        .apply(RequestOptions().placeholder(DrawableIds.stickerDefault).error(DrawableIds.stickerDefault).override(150, 150))
                        .into(holder.image!!)
            }

            return row
        }
    }


    /**
     * The id is fixed per slot; count is mutable so loadStickerData can fill it after the item is
     * built.
     */
    class StickerCountItem(val id: Int, var count: Int)

    /**
     * Identified by name alone; loadStickerData matches stored records to slots on this string.
     */
    class StickerNameItem(val stickerName: String, var count: Int)

    /**
     * Both fields are set once, when a row is inflated, and read back from the row's tag on reuse.
     */
    class ViewHolder {
        var label: TextView? = null
        var image: ImageView? = null
    }

    /**
     * setContentView must come before every findViewById, and initDatabase runs before initGrids
     * reads course data through getCourse.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.stickersForm)
        initDatabase(this)

        // Both fonts are loaded before initGrids, because the adapters apply customFont as soon as
        // the grids draw.
        customFont = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)!!

        val title = findViewById<View>(ViewIds.textTitle) as? TextView
        title?.typeface = customFont

        // The same btnClose view receives the bold font here and the close listener below.
        val tab1Button = findViewById<View>(ViewIds.btnClose) as? TextView
        tab1Button?.typeface = customFont

        val backButton = findViewById<View>(ViewIds.btnBack) as ImageButton
        backButton.setOnClickListener(this)

        val backLabel = findViewById<View>(ViewIds.relBack) as RelativeLayout
        backLabel.setOnClickListener(this)

        val closeButton = findViewById<Button>(ViewIds.btnClose)
        closeButton.setOnClickListener(this);

        // Clicking the detail image replays an animation; the same view is bound again as imgImage
        // below.
        val playButton = findViewById<ImageView>(ViewIds.imgImage)
        playButton.setOnClickListener(this);

        btnSet1 = findViewById<Button>(ViewIds.btnSet1)
        btnSet2 = findViewById<Button>(ViewIds.btnSet2)
        btnSet3 = findViewById<Button>(ViewIds.btnSet3)
        viewFlipper = findViewById<ViewFlipper>(ViewIds.viewFlipper)
        btnSet1.setOnClickListener(this);
        btnSet2.setOnClickListener(this);
        btnSet3.setOnClickListener(this);

        relDetail = findViewById<RelativeLayout>(ViewIds.relDetail);
        imgImage = findViewById<ImageView>(ViewIds.imgImage);

        textInfo = findViewById<TextView>(ViewIds.textInfo);
        val typeface2 = TypefaceCache.loadTypeface("fonts/Dosis-Regular.ttf", this)!!
        textInfo.typeface = typeface2

        // The panel stays hidden until a collected sticker is tapped.
        relDetail.visibility = View.INVISIBLE
        initGrids()
        // Starts on the first set and sets all three tab colours to match it.
        selectTab(1)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The back button and the back area both close the screen. The close button only hides the
     * detail panel, leaving the grids as they were.
     */
    override fun onClick(v: View) {
        when (v.id) {
            ViewIds.btnBack -> this.finish()
            ViewIds.relBack -> this.finish()
            ViewIds.btnClose -> relDetail.visibility = View.INVISIBLE
            ViewIds.imgImage -> playRandomAnimation()

            ViewIds.btnSet1 -> selectTab(1)
            ViewIds.btnSet2 -> selectTab(2)
            ViewIds.btnSet3 -> selectTab(3)
        }
    }
}
