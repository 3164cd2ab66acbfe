/*
 * Shows and edits the player's profile: nickname, avatar, score and sync code, kept in UserPrefs
 * and exchanged with the server through four Volley POST requests on the App request queue.
 * onCreate wires views and listeners, fills in stored values, and fetches the passcode when a user
 * id exists. Submit sends NewUserRequest; tapping an avatar stores it and, for a known user, sends
 * AvatarChangeRequest; sync sends SyncUserRequest and, once confirmed, overwrites local prefs with
 * the server's user. Submit and avatar changes share a busy flag in topics.AppUtils that is set
 * before sending and cleared in their callbacks, so only one of them is in flight at a time.
 */
package com.ixtebex.finnishforkid.funnyui

import app.base.BaseActivity
import com.ixtebex.finnishforkid.R.drawable as DrawableIds
import com.ixtebex.finnishforkid.R.id as DrawableRes
import com.ixtebex.finnishforkid.R.layout as LayoutRes
import app.topics.NamedImage
import app.topics.TypefaceCache
import app.topics.UserPrefs
import app.topics.AppUtils
import app.topics.createAvatarList
import app.topics.getAdaptiveBannerSize
import app.topics.lookupTranslations

import android.animation.Animator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.android.volley.Response
import com.android.volley.VolleyError
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.finnishforkid.App
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the click listener for the close, back area, submit and sync views; onClick tells them
 * apart by view id.
 */
class UserNameActivity : BaseActivity(), View.OnClickListener {
    private lateinit var messageView: TextView
    private lateinit var scoreView: TextView
    /**
     * Internal so NewUserRequest can read the typed name when the request is sent.
     */
    internal lateinit var nameInput: EditText
    private lateinit var submitButton: Button
    private lateinit var closeButton: ImageButton
    private lateinit var avatarGrid: GridView
    /**
     * Stays null until onCreate builds it. selectAvatar dereferences it with !!, so avatar
     * callbacks depend on onCreate having run.
     */
    private var avatarAdapter: AvatarAdapter? = null
    private var adView: AdView? = null
    /**
     * Replaced in onCreate by the stored language before loadLocalizedStrings uses it.
     */
    private var language = "en"
    /**
     * These label strings stay empty until loadLocalizedStrings fills them.
     */
    private var profileTitle = ""
    private var nickNameLabel = ""
    private var nameHint = ""
    private var lengthHint = ""
    private var chooseAvatarLabel = ""
    private var guideText = ""
    private var completedText = ""
    /**
     * A single listener shared by every avatar cell; it relies on the position that getView stores
     * in the image's tag.
     */
    private val avatarClickListener = View.OnClickListener { v -> onAvatarClicked(v) }
    /**
     * Internal so SyncUserRequest can split its text. Once filled, it holds the server passcode
     * followed by the user id.
     */
    internal lateinit var passcodeView: TextView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Evaluates to this activity and serves as the Context for UserPrefs and the adapter.
        val user_name = UserNameActivity@this
        setContentView(LayoutRes.activity_user_name)
        // The language must be read before loadLocalizedStrings, which looks up translations for
        // it.
        language = UserPrefs.getLanguage(user_name)
        loadLocalizedStrings()
        scoreView = findViewById<TextView>(DrawableRes.txt_score)
        messageView = findViewById<TextView>(DrawableRes.txt_message)
        nameInput = findViewById<EditText>(DrawableRes.edit_user_name)
        submitButton = findViewById<Button>(DrawableRes.btn_submit)
        closeButton = findViewById<ImageButton>(DrawableRes.btn_close)
        avatarGrid = findViewById<GridView>(DrawableRes.grid_avatars)
        passcodeView = findViewById<TextView>(DrawableRes.txt_passcode)
        // Starts empty, so onClick refuses to sync (length 0) until a passcode arrives.
        passcodeView.text = ""
        val titleView = findViewById<TextView>(DrawableRes.txt_title)
        val customFont = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        titleView.typeface = customFont
        submitButton.setOnClickListener(this)
        closeButton.setOnClickListener(this)
        findViewById<RelativeLayout>(DrawableRes.layout_back).setOnClickListener(this)
        findViewById<Button>(DrawableRes.btn_sync).setOnClickListener(this)
        // Touching the profile card hides the keyboard. Returning false leaves the touch for the
        // card's normal handling, and any exception from the input manager is ignored.
        findViewById<CardView>(DrawableRes.card_profile).setOnTouchListener(View.OnTouchListener { v, event ->
            try {
                val imm = getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } catch (ex: Exception) {
            }
            false
        })
        // Hides the keyboard the same way on the avatar grid, still returning false so grid taps
        // keep working.
        avatarGrid.setOnTouchListener(View.OnTouchListener { v, event ->
            try {
                val imm = getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                imm.hideSoftInputFromWindow(v.windowToken, 0)
            } catch (ex: Exception) {
            }
            false
        })
        nameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {}
            // Any edit shows the length rule in red, replacing an earlier success or error
            // message.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
                messageView.setTextColor(Color.rgb(195, 21, 28))
                messageView.text = lengthHint
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        val scoreFont = TypefaceCache.loadTypeface("fonts/Dosis-Bold.ttf", this)
        scoreView.typeface = scoreFont
        // Stored names shorter than 3 characters are not prefilled, matching the lower bound that
        // submit enforces.
        if (UserPrefs.getUserName(user_name).length >= 3) {
            nameInput.setText(UserPrefs.getUserName(user_name))
        }
        refreshScore()
        avatarAdapter = AvatarAdapter(user_name, LayoutRes.item_avatar, createAvatarList())
        avatarGrid.adapter = avatarAdapter
        // Grid item clicks and the per-image avatarClickListener both end in selectAvatar.
        avatarGrid.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id -> onAvatarSelected(parent, view, position, id) }
        // Only a user already known to the server (id > 0) has a passcode to fetch; a new user
        // gets one in onNewUserResponse.
        if (UserPrefs.getUserId(user_name) > 0) {
            requestPasscode()
        }
        // The labels can only be applied here, after loadLocalizedStrings has filled the strings
        // and the views exist.
        findViewById<TextView>(DrawableRes.txt_title).text = profileTitle
        findViewById<TextView>(DrawableRes.txt_nick_name_label).text = nickNameLabel
        nameInput.hint = nameHint
        messageView.text = lengthHint
        findViewById<TextView>(DrawableRes.txt_guide).text = guideText
        findViewById<TextView>(DrawableRes.txt_choose_avatar).text = chooseAvatarLabel
        // The banner is set up only when the hide-ads pref is 0.
        if (UserPrefs.getHideAds(user_name) == 0) {
            setUpAd()
        }
    }

    /**
     * Stores the tapped avatar, then redraws the grid so the check mark moves to it.
     */
    private fun onAvatarSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        selectAvatar(position)
        if (avatarAdapter != null) {
            avatarAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Disables the sync button and shows it busy while the request runs; the callbacks re-enable
     * it. If building or queueing the request throws, the button is restored at once.
     */
    private fun syncUser() {
        try {
            findViewById<Button>(DrawableRes.btn_sync).isEnabled = false
            findViewById<Button>(DrawableRes.btn_sync)
                .setBackgroundResource(DrawableIds.bg_button_busy)
            val listener = Response.Listener<String> { response -> onSyncResponse(response) }
            val errorListener = Response.ErrorListener { error -> onSyncFailed(error) }
            val request = SyncUserRequest(
                "https://server.example/i4k/sync_user.php",
                this, listener, errorListener
            )
            // !! turns a missing App instance into an exception, which the catch below handles.
            val app = App.getInstance()!!
            app.addToRequestQueue(request, "sync_user")
        } catch (ex: Exception) {
            findViewById<Button>(DrawableRes.btn_sync).isEnabled = true
            findViewById<Button>(DrawableRes.btn_sync)
                .setBackgroundResource(DrawableIds.bg_button)
        }
    }

    /**
     * Expects a JSON array whose first object is the matched user. An empty array means no match
     * and shows the incorrect-passcode dialog; a positive userid asks the player to confirm before
     * any local data changes. Malformed JSON only re-enables the button, and the finally block
     * restores the normal background on every path.
     */
    private fun onSyncResponse(response: String) {
        try {
            val jArr = JSONArray(response)
            if (jArr.length() > 0) {
                val obj = jArr.getJSONObject(0)
                val userResult = obj.getInt("userid")
                if (userResult > 0) {
                    val alertDialog = AlertDialog.Builder(this@UserNameActivity)
                    // Yes hands the matched object to confirmSync; No only closes the dialog.
                    alertDialog.setMessage("Do you want to sync this user?").setCancelable(true)
                        .setPositiveButton("Yes") { dialog: DialogInterface, which: Int -> confirmSync(obj, dialog, which) }
                        .setNegativeButton("No") { dialog: DialogInterface, which: Int -> onSyncDeclined(dialog, which) }
                    val alertD = alertDialog.create()
                    alertD.show()
                    // The button is re-enabled as soon as the dialog shows, before the player
                    // answers.
                    findViewById<Button>(DrawableRes.btn_sync).isEnabled = true
                }
            } else {
                // The dialog is skipped when the activity is already finishing.
                if (!isFinishing) {
                    AppUtils.showButtonDialog(this, "Incorrect Passcode", 120)
                }
                findViewById<Button>(DrawableRes.btn_sync).isEnabled = true
            }
        } catch (e: JSONException) {
            findViewById<Button>(DrawableRes.btn_sync).isEnabled = true
        } finally {
            findViewById<Button>(DrawableRes.btn_sync)
                .setBackgroundResource(DrawableIds.bg_button)
        }
    }

    private fun onSyncDeclined(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    /**
     * Copies the server's user into UserPrefs, replacing the local id, name, score, avatar and the
     * three course values, then shows the new name and score.
     */
    private fun confirmSync(obj: JSONObject, dialog: DialogInterface, which: Int) {
        UserPrefs.setUserId(this@UserNameActivity, obj.getInt("userid"))
        val user_name = obj.getString("name")
        UserPrefs.setUserName(this@UserNameActivity, user_name)
        UserPrefs.setScore(this@UserNameActivity, obj.getInt("score"))
        val avatar = obj.getString("avatar")
        UserPrefs.setUserAvatar(this@UserNameActivity, avatar)
        UserPrefs.setAbcCourse(this@UserNameActivity, obj.getInt("abccourse"))
        UserPrefs.setVocabCoursePre(this@UserNameActivity, obj.getInt("preschool"))
        UserPrefs.setVocabCourse(this@UserNameActivity, obj.getInt("vcourse"))
        // Setting the text fires the TextWatcher, so the message line switches to the length hint.
        nameInput.setText(obj.getString("name"))
        refreshScore()
    }

    /**
     * Network failures only re-enable the sync button; no message is shown.
     */
    private fun onSyncFailed(error: VolleyError) {
        findViewById<Button>(DrawableRes.btn_sync).isEnabled = true
    }

    /**
     * Reads the score from UserPrefs on each call, so call it after any change to the stored
     * score.
     */
    private fun refreshScore() {
        scoreView.text = "" + UserPrefs.getScore(this)
    }

    /**
     * Returns at once while the shared busy flag is set, so an avatar change is dropped while a
     * submit or another change is in flight. The local avatar pref has already been updated by
     * selectAvatar.
     */
    private fun changeAvatar(avatar: String) {
        try {
            if (topics.AppUtils.isEnabled()) {
                return
            }
            topics.AppUtils.setEnabled(true)
            submitButton.setBackgroundResource(DrawableIds.bg_button_busy)
            val listener = Response.Listener<String> { response -> onAvatarChangeResponse(response) }
            val errorListener = Response.ErrorListener { error -> onAvatarChangeError(error) }
            val request = AvatarChangeRequest(
                "https://server.example/i4k/editavatar.php", this,
                avatar, listener, errorListener
            )
            val app = App.getInstance()!!
            app.addToRequestQueue(request, "change_avatar")
        } catch (ex: Exception) {
            topics.AppUtils.setEnabled(false)
        }
    }

    /**
     * Reads the first array object and adopts its userid only when no id is stored yet. The
     * finally block clears the busy flag and restores the submit button whether or not parsing
     * worked.
     */
    private fun onAvatarChangeResponse(response: String) {
        try {
            val jArr = JSONArray(response)
            val obj = jArr.getJSONObject(0)
            if (UserPrefs.getUserId(this@UserNameActivity) == 0) {
                val userResult = obj.getInt("userid")
                UserPrefs.setUserId(this@UserNameActivity, userResult)
            }
            // Saves the current contents of the name field, not a name returned by the server.
            val user_name = nameInput.text.toString().trim { it <= ' ' }
            UserPrefs.setUserName(this@UserNameActivity, user_name)

            messageView.setText(completedText)
            messageView.setTextColor(Color.rgb(65, 174, 101))
            topics.AppUtils.setEnabled(false)
        } catch (e: JSONException) {
            messageView.setTextColor(Color.rgb(195, 21, 28))
            messageView.text = "Error. Please check your internet connection."
            topics.AppUtils.setEnabled(false)
        } finally {
            submitButton.setBackgroundResource(DrawableIds.bg_button)
            topics.AppUtils.setEnabled(false)
        }
    }

    /**
     * Shows a fixed English message and releases the busy flag, so submit and avatar changes work
     * again.
     */
    private fun onAvatarChangeError(error: VolleyError) {
        messageView.setTextColor(Color.rgb(195, 21, 28))
        messageView.text = "Error. Please check your internet connection."
        topics.AppUtils.setEnabled(false)
        submitButton.setBackgroundResource(DrawableIds.bg_button)
    }

    /**
     * position indexes the adapter's list. The name is stored locally first and sent to the server
     * only when a user id exists; a new user's avatar instead goes up with NewUserRequest's avatar
     * field on submit.
     */
    private fun selectAvatar(position: Int) {
        val avatar = avatarAdapter!!.getItem(position) as NamedImage
        UserPrefs.setUserAvatar(this, avatar.name)
        if (UserPrefs.getUserId(this) > 0) {
            changeAvatar(avatar.name)
        }
    }

    /**
     * Passes each key in refNames, paired by index with the English text in defaults, to
     * lookupTranslations for the current language. The results are read back by index, so the two
     * arrays and the assignments below must keep the same order.
     */
    private fun loadLocalizedStrings() {
        val refNames = arrayOf(
            "profile",
            "your_nick_name",
            "name_hint",
            "length_between",
            "choose_avatar",
            "guide",
            "completed"
        )
        val defaults = arrayOf(
            "Profile",
            "Your Nickname",
            "Enter your nickname",
            "Length between 3 and 20",
            "Choose your avatar",
            "Note this 'syncode' to sync your scores and rankings when you switch to another device (stickers will not be transferred)",
            "Completed"
        )
        val translations = lookupTranslations(
            this,
            "localization/user_profile.txt",
            language,
            arrayListOf(*refNames),
            arrayListOf(*defaults)
        )
        // Each index matches the key at the same position in refNames; for example, 3 is
        // length_between, which becomes lengthHint.
        profileTitle = translations[0] as String
        nickNameLabel = translations[1] as String
        nameHint = translations[2] as String
        lengthHint = translations[3] as String
        chooseAvatarLabel = translations[4] as String
        guideText = translations[5] as String
        completedText = translations[6] as String
    }

    /**
     * Any error while building or queueing the request is ignored, and the sync code then stays
     * empty.
     */
    private fun requestPasscode() {
        try {
            val listener = Response.Listener<String> { response -> onPasscodeResponse(response) }
            val errorListener = Response.ErrorListener { error -> onPasscodeError(error) }
            val request = PasscodeRequest(
                "https://server.example/i4k/get_passcode.php", this,
                listener, errorListener
            )
            val app = App.getInstance()!!
            app.addToRequestQueue(request, "get_passcode")
        } catch (ex: Exception) {
        }
    }

    /**
     * The sync code shown is the server passcode with the stored id appended. For example,
     * passcode ABC123 and id 42 give ABC12342, which SyncUserRequest later splits at index 6. Bad
     * JSON leaves the view unchanged.
     */
    private fun onPasscodeResponse(response: String) {
        try {
            val jsonArray = JSONArray(response)
            val jresponse = jsonArray.getJSONObject(0)
            val passcode = jresponse.getString("passcode")
            val passcodeString = passcode + UserPrefs.getUserId(this)
            passcodeView.text = "" + passcodeString
        } catch (e: JSONException) {
        }
    }

    private fun onPasscodeError(error: VolleyError) {}
    /**
     * Back only finishes this activity.
     */
    public override fun onBackPressed() {
        finish()
    }

    /**
     * The view's tag holds the position set in getView. After the choice is stored and the grid
     * redrawn, the tapped view plays a 200 ms pulse animation.
     */
    private fun onAvatarClicked(view: View) {
        selectAvatar(view.tag as Int)
        if (avatarAdapter != null) {
            avatarAdapter!!.notifyDataSetChanged()
        }
        val animator = YoYo.with(Techniques.Pulse)
            .pivot(Float.MAX_VALUE, Float.MAX_VALUE)
            .interpolate(AccelerateInterpolator())
            .delay(0)
            .duration(200)
            .repeat(2)
            .onEnd { v -> onPulseEnd(v) }
        animator.playOn(view)
    }

    private fun onPulseEnd(v: Animator) {}
    /**
     * Adds a banner to ad_container that is shown (0, View.VISIBLE) when it loads and hidden (8,
     * View.GONE) when it fails. A missing ads class or any other exception hides the view instead
     * of stopping the activity.
     */
    private fun setUpAd() {
        try {
            val adLayout = findViewById<LinearLayout>(DrawableRes.ad_container)
            adView = AdView(this@UserNameActivity)
            adView!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
            adView!!.setAdListener(object: AdListener() {
                override fun onAdFailedToLoad(p0: LoadAdError) {
                    adView!!.visibility=8
                }
                override fun onAdLoaded() {
                    adView!!.visibility=0
                }
            })

            adView!!.visibility = 0
            adLayout.addView(adView)
            val adRequest = AdRequest.Builder().build()
            // The adaptive size is set before loadAd is called.
            adView!!.setAdSize(getAdaptiveBannerSize(this@UserNameActivity))
            adView!!.loadAd(adRequest)
        } catch (noclass: NoClassDefFoundError) {
            adView?.visibility = 8
        } catch (e: Exception) {
            adView?.visibility = 8
        }
    }

    /**
     * Close and the back area finish the activity. Submit checks that the trimmed name is 3–20
     * characters before sending. Sync needs more than 6 characters, meaning at least one id
     * character after the 6-character passcode.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == DrawableRes.btn_close || id == DrawableRes.layout_back) {
            finish()
        } else if (id == DrawableRes.btn_submit) {
            val user_name = nameInput.text.toString().trim { it <= ' ' }
            // For example, "  ab " trims to "ab" (length 2), which is rejected and the hint is
            // shown in red.
            if (user_name.length < 3 || user_name.length > 20) {
                messageView.setTextColor(Color.rgb(195, 21, 28))
                messageView.text = lengthHint
            } else {
                submitName()
            }
        } else if (id == DrawableRes.btn_sync) {
            // A code of 6 or fewer characters has no id part for SyncUserRequest to split off.
            if (passcodeView.text.length <= 6) {
                if (!isFinishing) {
                    AppUtils.showButtonDialog(this, "Incorrect Passcode", 120)
                }
            } else {
                syncUser()
            }
        }
    }

    /**
     * Uses the same busy-flag guard as changeAvatar. When an id is stored, the new-user URL is
     * swapped for the edit URL, and NewUserRequest also sends the id in that case.
     */
    private fun submitName() {
        var urlString = "https://server.example/i4k/new_user_v4.php"
        try {
            if (topics.AppUtils.isEnabled()) {
                return
            }
            topics.AppUtils.setEnabled(true)
            submitButton.setBackgroundResource(DrawableIds.bg_button_busy)
            if (UserPrefs.getUserId(this) > 0) {
                urlString = "https://server.example/i4k/edituser.php"
            }
            val listener = Response.Listener<String> { response -> onNewUserResponse(response) }
            val errorListener = Response.ErrorListener { error -> onNewUserError(error) }
            val request = NewUserRequest(
                urlString, this,
                listener, errorListener
            )
            val app = App.getInstance()!!
            app.addToRequestQueue(request, "new_user")
        } catch (ex: Exception) {
            topics.AppUtils.setEnabled(false)
        }
    }

    /**
     * For a new user (no stored id), stores the server's id and shows the returned passcode with
     * that id appended as the sync code; existing users keep the code fetched in onCreate. The
     * trimmed name is saved locally only after the reply parses.
     */
    private fun onNewUserResponse(response: String) {
        try {
            val jArr = JSONArray(response)
            val obj = jArr.getJSONObject(0)
            if (UserPrefs.getUserId(this@UserNameActivity) == 0) {
                val userResult = obj.getInt("userid")
                UserPrefs.setUserId(this@UserNameActivity, userResult)
                val passcode = obj.getString("passcode")
                val passcodeString = passcode + UserPrefs.getUserId(this@UserNameActivity)
                passcodeView.text = "" + passcodeString
            }
            val user_name = nameInput.text.toString().trim { it <= ' ' }
            UserPrefs.setUserName(this@UserNameActivity, user_name)

            messageView.setText(completedText)
            messageView.setTextColor(Color.rgb(65, 174, 101))
            topics.AppUtils.setEnabled(false)
        } catch (e: JSONException) {
            messageView.setTextColor(Color.rgb(195, 21, 28))
            messageView.text = "Error. Please check your internet connection."
            topics.AppUtils.setEnabled(false)
        } finally {
            submitButton.setBackgroundResource(DrawableIds.bg_button)
            topics.AppUtils.setEnabled(false)
        }
    }

    /**
     * Shows the Volley error's own message, unlike the fixed text used by the other handlers, then
     * releases the busy flag.
     */
    private fun onNewUserError(error: VolleyError) {
        messageView.setTextColor(Color.rgb(195, 21, 28))
        messageView.text = error.message
        topics.AppUtils.setEnabled(false)
        submitButton.setBackgroundResource(DrawableIds.bg_button)
    }

    /**
     * Stored in each grid cell's tag, so recycled cells reuse their looked-up views.
     */
    class ViewHolder {
        lateinit var avatarView: ImageView
        var checkView: ImageView? = null
    }

    /**
     * An inner class so its cells can load images through this activity and share its
     * avatarClickListener.
     */
    inner class AvatarAdapter(
        context: Context,
        private val layoutResource: Int,
        private val items: ArrayList<NamedImage>
    ) : ArrayAdapter<NamedImage>(context, layoutResource, items) {
        /**
         * Inflates a cell only when no recycled view is passed in. Either way it resets the
         * position tag, image and check mark, because a recycled cell still carries values from an
         * earlier position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder?
            val view: View
            if (convertView == null) {
                val inflater = (context as Activity).layoutInflater
                view = inflater.inflate(layoutResource, parent, false)
                holder = ViewHolder()
                holder.avatarView = view.findViewById<View>(DrawableRes.img_avatar) as ImageView
                holder.avatarView.maxHeight = 100
                holder.avatarView.maxWidth = 100
                holder.checkView = view.findViewById<View>(DrawableRes.img_check) as ImageView
                holder.avatarView.setOnClickListener(avatarClickListener)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ViewHolder
            }
            val item = items[position]
            // Lets avatarClickListener know which item the tapped image belongs to.
            holder.avatarView.tag = position
            val options = RequestOptions()
                .placeholder(DrawableIds.avatar_placeholder)
                .error(DrawableIds.avatar_placeholder)
                .override(180, 180) // Resize image (width, height)
            Glide.with(this@UserNameActivity)
                .load(Uri.parse("file:///android_asset/" + "images/avatars/" + item.imageName + ".png"))
                .apply(options)
                .into(holder.avatarView) // Target ImageView
            // The check is hidden first and then shown only when the item name matches the stored
            // avatar, ignoring case, so a recycled cell never keeps a stale check.
            if (holder.checkView != null) {
                holder.checkView!!.visibility = View.INVISIBLE
            }
            if (item.name.equals(UserPrefs.getUserAvatar(this@UserNameActivity), ignoreCase = true)) {
                if (holder.checkView != null) {
                    holder.checkView!!.visibility = View.VISIBLE
                }
            }
            return view
        }
    }

    /**
     * The lifecycle overrides only call through to the superclass.
     */
    public override fun onResume() {
        super.onResume()
    }

    public override fun onPause() {
        super.onPause()
    }

    public override fun onDestroy() {
        super.onDestroy()
    }
}
