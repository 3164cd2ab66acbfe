/*
 * Lets the user pick an avatar from a grid, keeps the choice in the "MyApp" preferences under
 * "intro_avatar", then opens StartScreenForm. Each tap saves the avatar's name and calls
 * notifyDataSetChanged, and getView then reads the saved name again for every row to decide which
 * check mark to show. Continue and Skip both set "show_intro" to true and clear the task before
 * starting StartScreenForm, but only Continue forwards the saved avatar and the incoming
 * "langid_intro" extra.
 */
package com.ixtebex.finnishforkid.funnyui

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.layout as LayoutIds
import app.topics.NamedImage
import app.topics.TypefaceCache
import com.ixtebex.finnishforkid.R.id as ViewIds
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import app.topics.createAvatarList
import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.bumptech.glide.request.RequestOptions

class IntroAvatarForm : BaseActivity(), View.OnClickListener {

    private lateinit var continueButton : Button
    private lateinit var skipButton : Button
    private lateinit var avatarGridView: GridView
    private var avatarAdapter: AvatarAdapter? = null

    /**
     * The tag is the row position that getView sets on each bind. The listener saves that avatar,
     * redraws the grid so the check mark moves, and pulses the tapped image three times at 200 ms
     * each.
     */
    private val avatarClickListener = View.OnClickListener { view ->
            val selectedAvatarIndex = view.tag as Int
        selectAvatar(selectedAvatarIndex)
        avatarAdapter?.notifyDataSetChanged()
        YoYo.with(Techniques.Pulse).pivot(Float.MAX_VALUE, Float.MAX_VALUE).interpolate(AccelerateInterpolator()).delay(0).duration(200).repeat(2).onEnd(object : YoYo.AnimatorCallback {override fun call(animator: Animator) {}}).playOn(view)
    }

    /**
     * Saves the item's name, not its imageName, because getView matches the check mark against the
     * name.
     */
    private fun selectAvatar(index: Int) { val item = avatarAdapter!!.getItem(index)!!; saveAvatar(item.name) } //select and save

    /**
     * Returns "." when nothing has been saved, so getView shows a check mark only on an avatar
     * whose name matches that.
     */
    private fun readSavedAvatar(): String { return  getSharedPreferences("MyApp", MODE_PRIVATE).getString("intro_avatar", ".")!! } //read saved avatar
    private fun saveAvatar(avatarName: String?) { getSharedPreferences("MyApp", MODE_PRIVATE)?.edit()?.putString("intro_avatar", avatarName)?.apply() } //save avatar chosen
    /**
     * Writes true to "show_intro" each time, from both Continue and Skip.
     */
    fun markIntroSeen() { getSharedPreferences("MyApp", MODE_PRIVATE)?.edit()?.putBoolean("show_intro", true)?.apply() } //set the value that this has been shown

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.introAvatar)
        continueButton = findViewById(ViewIds.btnContinue)
        skipButton = findViewById(ViewIds.btnSkip)

        val messageTextView = findViewById<TextView>(ViewIds.txtMessage)
        messageTextView.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this);
        continueButton.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this);
        skipButton.typeface = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this);

        continueButton.setOnClickListener(this)
        skipButton.setOnClickListener(this)

        //gridview for the avatars
        avatarGridView = findViewById<GridView>(ViewIds.gridView) as GridView
        val avatarList = createAvatarList()
        avatarAdapter = AvatarAdapter(this, LayoutIds.avatarItem, avatarList)
        avatarGridView.adapter = avatarAdapter
        // A grid item tap saves and redraws like an image tap, but without the pulse animation.
        avatarGridView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, position, _ ->
                selectAvatar(position)
                avatarAdapter?.notifyDataSetChanged()
            }
    }
    /**
     * Inner, so that rows can use the activity's avatarClickListener and readSavedAvatar.
     */
    inner class AvatarAdapter
        (context: Context?, private val layoutResourceId: Int, private val data: ArrayList<NamedImage>?) : ArrayAdapter<NamedImage>(context!!, layoutResourceId, data!!) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row: View
            val holder: ViewHolder

            // A row is inflated only when there is no view to recycle. Its ImageViews are cached
            // in a ViewHolder kept in row.tag, and the click listener is attached once here.
            if (convertView == null) {
                val inflater = (context as Activity).layoutInflater
                row = inflater.inflate(layoutResourceId, parent, false)
                holder = ViewHolder()
                holder.avatarImage = row.findViewById<View>(ViewIds.imgAvatar) as ImageView
                holder.avatarImage!!.maxHeight = 100
                holder.avatarImage!!.maxWidth = 100
                holder.checkImage = row.findViewById<View>(ViewIds.imgCheck) as ImageView
                holder.avatarImage!!.setOnClickListener(avatarClickListener)
                row.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                row = convertView
            }

            val avatar = data!![position]
            // The tag must be reset on every bind, because a recycled row may have shown another
            // position and taps would otherwise select the wrong avatar.
            holder.avatarImage!!.setTag(position)

            val requestOptions = RequestOptions()
            requestOptions.placeholder(DrawableIds.avatarPlaceholder)
            requestOptions.error(DrawableIds.avatarPlaceholder)
            requestOptions.override(180, 180)

            val noticon = this@IntroAvatarForm
            Glide.with(noticon)
                .load(Uri.parse("file:///android_asset/images/avatars/" + avatar.imageName + ".png"))
                .apply(requestOptions)
                .into(holder.avatarImage!!)

            // Hide check mark by default
            holder.checkImage?.visibility = View.INVISIBLE

            // If current avatar is saved avatar
            if (avatar.name.equals(readSavedAvatar(), ignoreCase = true)) holder.checkImage?.visibility = View.VISIBLE  // Show check mark
            // The check mark is first hidden so a recycled row does not keep an old one. It is
            // shown only when the name equals the saved one, ignoring case, and the preferences
            // are read once per bound row.
            return row
        }
    }

    class ViewHolder {
        var avatarImage: ImageView? = null
        var checkImage: ImageView? = null
    }


    //overriding all the onclick listeners for the buttons
    override fun onClick(v: View?) {
        if (v == null) return
        when (v.id) {
            // NEW_TASK with CLEAR_TASK empties the task, so Back from StartScreenForm does not
            // return to this screen.
            ViewIds.btnContinue -> { markIntroSeen(); val myIntent = Intent(this, StartScreenForm:: class.java); myIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK); myIntent.putExtra("langid_intro", getIntent().getStringExtra("langid_intro")); myIntent.putExtra("avatar_intro", readSavedAvatar()); startActivity(myIntent) }  //if user presses continue, passes the saved avatar on, comes out of intro
            // Skip also marks the intro as seen, but sends no avatar or language extras.
            ViewIds.btnSkip -> { markIntroSeen(); val myIntent = Intent(this, StartScreenForm:: class.java); myIntent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK); startActivity(myIntent) } //if user presses skip, does not pass the avatar on
        }
    }
}
