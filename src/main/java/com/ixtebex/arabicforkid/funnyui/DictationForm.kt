/*
 * A spelling drill screen that plays a word's audio and has the child rebuild the word by tapping
 * shuffled letter buttons. onCreate loads the topic's words, shuffles them, tries to merge in
 * repository words, and then calls nextQuestion. nextQuestion resets the answer area, rebuilds the
 * letter grid and plays the clip. Each tap goes through onLetterPicked, which appends the letter,
 * disables that button and pushes it onto chosenButtons so deleteLetter can undo the last pick. A
 * case-insensitive match awards points and coins, locks the grid and records the answer. The Next
 * button advances index and wraps to 0.
 */
package com.ixtebex.arabicforkid.funnyui

import com.bumptech.glide.request.RequestOptions

import common.Topic
import common.Utils
import common.Word
import common.Prefs
import common.TypefaceLoader

import android.animation.Animator
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.TextViewCompat

import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.AdRequest

import com.bumptech.glide.Glide
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.ixtebex.arabicforkid.R

import java.util.Collections
import java.util.Locale
import java.util.Random

import kotlin.math.pow
import kotlin.math.sqrt

import org.apmem.tools.layouts.FlowLayout

class DictationForm : AppCompatActivity(), View.OnClickListener {

    private val normalTextColor = Color.rgb(24, 61, 184)
    private val correctTextColor = Color.rgb(40, 174, 51)
    /**
     * Set while a clip plays so replayWord ignores taps. It is cleared when the clip completes,
     * when playback fails, and at the start of each question.
     */
    private var audioBusy = false
    /**
     * Set true on a correct answer and reset to false by nextQuestion.
     */
    private var answered = false
    /**
     * Physical diagonal in inches, filled in onCreate before the first grid is built, because
     * addLetterButton reads it.
     */
    private var screenDiagonal = 0.0
    private var index = 0
    /**
     * Reset to 5 for each question; playWord lowers it only when called with decrement set to
     * true.
     */
    private var attemptsLeft = 5

    /**
     * Buttons picked for the current answer, in tap order, used as a stack by deleteLetter. It is
     * created on the first nextQuestion call, so using it before then throws, and the callers
     * catch that.
     */
    private var chosenButtons: ArrayList<Button>? = null
    private lateinit var topicStr: String
    /**
     * Filler pool used to pad the grid up to 16 buttons; a filler may repeat a letter of the word.
     */
    private val letters = arrayOf(
        "ب", "ت", "ث", "ج", "ح", "س", "ش", "ص", "ض", "ط", "ظ", "ع",
        "غ", "ف", "ق", "ك", "ل", "م", "ن", "ه", "و"
    )

    private lateinit var player: MediaPlayer
    private lateinit var questions: ArrayList<Word>

    private lateinit var buttonsContainer: FlowLayout
    private lateinit var textAnswer: TextView
    private lateinit var btnListen: ImageButton
    private lateinit var btnClearAnswer: ImageButton
    private lateinit var relInfo: RelativeLayout
    private lateinit var btnNext: Button
    private lateinit var relReward: RelativeLayout
    private var adView: AdView? = null
    private lateinit var txtScore: TextView
    private lateinit var textScoreReward: TextView

    private fun addLetterButton(letter: String) {

        // The value is added to the side length in pixels and is not a text size. Screens of 4.7
        // inches or less get 26.
        val buttonTextSize = if (screenDiagonal <= 4.7f) 26 else 50

        val button = Button(this)
        button.text = letter.uppercase(Locale.getDefault())
        // Unit value 1 is TypedValue.COMPLEX_UNIT_DIP, so the text shrinks or grows in 1-dip steps
        // between 1 and 200 to fit the square button.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 1, 200, 1, 1)
        button.setTextColor(Color.rgb(52, 53, 54))
        button.setPadding(0, 0, 0, 0)
        button.setBackgroundResource(R.drawable.x)

        // Square side length, for example 50 + 60 = 110 px on a screen where 30dp is 60 px.
        val letterSide = buttonTextSize + Utils.dpToPx(30f, this)

        val layoutParams = FlowLayout.LayoutParams(letterSide, letterSide)
        layoutParams.setMargins(10, 10, 0, 0)
        button.layoutParams = layoutParams
        button.gravity = Gravity.CENTER
        // Passes the tapped button itself, so onLetterPicked can disable it and push it onto
        // chosenButtons.
        button.setOnClickListener { btn -> onLetterPicked(btn as Button) }
        buttonsContainer.addView(button)
    }

    /**
     * Drops one character and pops one button, so the text and the stack stay paired while each
     * button's text is one character long.
     */
    private fun deleteLetter() {
        try {

            if (textAnswer.text.toString().isEmpty()) {
                return
            }

            textAnswer.text =
                textAnswer.text.toString().substring(0, textAnswer.text.toString().length - 1)
            setButtonEnabled(chosenButtons!![chosenButtons!!.size - 1], true)
            chosenButtons!!.removeAt(chosenButtons!!.size - 1)
            if (textAnswer.text.toString().isEmpty()) {
                btnClearAnswer.visibility = View.INVISIBLE
            }

        } catch (e: Exception) {
            // Any failure, such as a null or empty stack, falls back to enabling every letter
            // button.
            setLettersEnabled(true)
        }

    }

    private fun setLettersEnabled(enabled: Boolean) {
        for (i in 0 until buttonsContainer.childCount) {
            // Only Button children are touched, so any other view in the container is skipped.
            if (buttonsContainer.getChildAt(i) is Button) {
                setButtonEnabled(buttonsContainer.getChildAt(i) as Button, enabled)
            }
        }
    }

    private fun setButtonEnabled(button: Button, enabled: Boolean) {
        button.isEnabled = enabled
        // Background x marks an enabled letter, matching the one addLetterButton sets, and y marks
        // a used one.
        button.setBackgroundResource(if (enabled) R.drawable.x else R.drawable.y)
    }

    /**
     * Converts pixels to inches on each axis and takes the hypotenuse. For example, 1080/400 = 2.7
     * and 1920/400 = 4.8, so the result is sqrt(7.29 + 23.04), about 5.51.
     */
    private fun computeScreenDiagonal(): Double {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        return sqrt(
            (dm.widthPixels.toDouble() / dm.xdpi).pow(2.0) + (dm.heightPixels.toDouble() / dm.ydpi).pow(
                2.0
            )
        )
    }

    /**
     * Called only on the first launch. The view is hidden when loading fails and shown when an ad
     * arrives.
     */
    private fun loadBannerAd() {
        try {
            val adContainer = findViewById<LinearLayout>(R.id.c)

            adView = AdView(this)
            adView!!.adUnitId = "YOUR_AD_UNIT_ID"
            adView!!.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adView!!.visibility = View.GONE
                }

                override fun onAdLoaded() {
                    adView!!.visibility = View.VISIBLE
                }
            })

            adView!!.visibility = View.VISIBLE
            adContainer.addView(adView)
            val adRequest = AdRequest.Builder().build()
            adView!!.adSize = Utils.adSize(this)
            adView!!.loadAd(adRequest)
        } catch (e: NoClassDefFoundError) {
            adView?.visibility = View.GONE
        } catch (e: Exception) {
            adView?.visibility = View.GONE
        }

    }

    /**
     * audioBusy stays set until the clip completes, and the completion listener releases the
     * player. Words without audio, or a clip that fails to load, clear the flag at once.
     */
    private fun playWord(w: Word, decrement: Boolean) {
        try {
            audioBusy = true
            // Every call in this screen passes false, so playback alone never uses up attempts.
            if (decrement)
                attemptsLeft--

            if (!w.isMissingAudio()) {
                // Reads audio/<lowercased audio name>.mp3 from the app assets.
                val afd = assets.openFd("audio/" + w.audioName().lowercase(Locale.getDefault()) + ".mp3")
                val mediaPlayer = MediaPlayer()
                // use closes the asset descriptor once the player has taken its data source.
                afd.use { mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) }
                mediaPlayer.prepare()
                mediaPlayer.start()
                mediaPlayer.setOnCompletionListener { mp ->
                    audioBusy = false
                    mp.release()
                }
            } else
                audioBusy = false
        } catch (e: Exception) {
            audioBusy = false
        }

    }

    private fun replayWord() {
        try {
            // Ignoring taps while busy keeps two clips from overlapping.
            if (audioBusy)
                return
            playWord(questions[index], false)
        } catch (e: Exception) {

        }

    }

    private fun loadButtonIcon(b: ImageButton?, iconRes: Int, width: Int, height: Int) {
        try {
            // A width and height of 0 mean no override, so the icon loads at its natural size.
            // Drawable k1 serves as both placeholder and error image.
            if (width == 0 && height == 0)
                Glide.with(this).load(iconRes).apply(RequestOptions().placeholder(R.drawable.k1).error(R.drawable.k1)).into(b!!)
            else
                Glide.with(this).load(iconRes).apply(
                    RequestOptions().placeholder(R.drawable.k1)
                        .error(R.drawable.k1).override(width, height)
                ).into(b!!)
        } catch (ex: Exception) {
        }

    }

    /**
     * Same loading rules as loadButtonIcon, but for a plain ImageView.
     */
    private fun loadImageIcon(img: ImageView?, iconRes: Int, width: Int, height: Int) {
        try {
            if (width == 0 && height == 0)
                Glide.with(this).load(iconRes).apply(RequestOptions().placeholder(R.drawable.k1).error(R.drawable.k1)).into(img!!)
            else
                Glide.with(this).load(iconRes).apply(
                    RequestOptions().placeholder(R.drawable.k1)
                        .error(R.drawable.k1).override(width, height)
                ).into(img!!)
        } catch (ex: Exception) {
        }

    }

    private fun nextQuestion() {
        // Past the end, it restarts at 0 and reshuffles. With an empty list, the next check fails
        // and nothing is shown.
        if (index >= questions.size) {
            index = 0
            Collections.shuffle(questions)
        }
        if (index <= questions.size - 1) {
            // Animates the info panel away. Its visibility is set to INVISIBLE once the animation
            // ends, so a later correct answer can animate it in again.
            val infoAnim = YoYo.with(Utils.defaultTechnique()).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                .interpolate(AccelerateDecelerateInterpolator())
                .delay(0).duration(300).repeat(0).withListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        Handler().post { relInfo.visibility = View.INVISIBLE }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
            infoAnim.playOn(relInfo)

            relReward.visibility = View.INVISIBLE
            textAnswer.text = ""
            // Resets the per-question state before the grid is rebuilt, so nothing from the
            // previous word carries over.
            attemptsLeft = 5

            loadButtonIcon(btnListen, R.drawable.v1, 100, 100)
            textAnswer.setTextColor(normalTextColor)

            loadButtonIcon(btnClearAnswer, R.drawable.u1, 0, 0)
            btnClearAnswer.isEnabled = true
            btnClearAnswer.visibility = View.INVISIBLE

            btnNext.text = "Next Vocabulary"

            val score = Prefs.getScore(this)
            txtScore.text = score.toString()

            audioBusy = false
            answered = false

            // The list is created once and cleared on later calls, so deleteLetter always works on
            // this question's picks.
            if (chosenButtons == null)
                chosenButtons = ArrayList()
            else
                chosenButtons!!.clear()

            // Trimmed words of up to 17 characters get 27sp and longer ones get 20sp, so long
            // answers still fit.
            textAnswer.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                if (questions[index].text().trim().length <= 17) 27f else 20f
            )
            val theQuestion = questions[index]
            val allLetters = ArrayList<String>()
            val wordLength = theQuestion.text().length
            for (i in 0 until wordLength) {
                allLetters.add(theQuestion.text()[i].toString())
            }

            // Pads the grid to 16 buttons. A 5-letter word gets 11 random fillers, while a word of
            // 16 or more characters gets none and shows only its own letters.
            if (allLetters.size < 16) {
                val lettersCount = 16 - allLetters.size
                for (i in 0 until lettersCount) {
                    allLetters.add(letters[Random().nextInt(letters.size)])
                }
            }
            // Shuffles the word's letters together with the fillers so their positions give no
            // hint.
            Collections.shuffle(allLetters)
            buttonsContainer.removeAllViews()
            for (l in allLetters) {
                this.addLetterButton(l)
            }
            // Plays the new word at once without using up an attempt.
            playWord(questions[index], false)

        }
    }

    private fun onLetterPicked(b: Button) {
        try {
            // Caps the answer at 30 characters; further taps are ignored.
            if (textAnswer.text.toString().length >= 30)
                return
            textAnswer.text = "" + textAnswer.text + b.text
            chosenButtons!!.add(b)
            btnClearAnswer.visibility = View.VISIBLE
            setButtonEnabled(b, false)
            val foundWord = textAnswer.text.toString().trim()
            // Compares trimmed text ignoring case. Any button carrying the right letter counts,
            // including a filler that repeats a letter of the word.
            if (foundWord.equals(questions[index].text().trim(), true)
            ) {
                relInfo.setBackgroundResource(R.drawable.c2)

                // Slides the info panel in and makes it visible when the animation starts. Its
                // background has just been set to c2.
                val infoAnim = YoYo.with(Techniques.BounceInLeft).pivot(Float.MAX_VALUE, Float.MAX_VALUE)
                    .interpolate(AccelerateDecelerateInterpolator())
                    .delay(0).duration(800).repeat(0).withListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator) {
                        }

                        override fun onAnimationEnd(animation: Animator) {
                        }

                        override fun onAnimationCancel(animation: Animator) {
                        }

                        override fun onAnimationStart(animation: Animator) {
                            Handler().post {
                                try {
                                    relInfo.visibility = View.VISIBLE
                                } catch (e: Exception) {

                                }
                            }
                        }
                    })

                infoAnim.playOn(relInfo)

                textAnswer.setTextColor(correctTextColor)

                loadButtonIcon(btnClearAnswer, R.drawable.d2, 60, 60)

                // Clear is disabled and every letter is locked, so the solved answer cannot be
                // edited.
                btnClearAnswer.isEnabled = false

                setLettersEnabled(false)

                btnNext.visibility = View.VISIBLE

                // Each correct word adds 5 to the stored score and 5 coins, then saves progress.
                // This matches the "+5" label set in onCreate.
                Prefs.addScore(this, 5)
                Utils.setCoins(Utils.getCoins() + 5)
                Utils.saveProgress(this)

                txtScore.text = "" + Prefs.getScore(this)

                answered = true

                btnListen.isEnabled = true
                loadButtonIcon(btnListen, R.drawable.v1, 100, 100)

                relReward.visibility = View.VISIBLE

                player = MediaPlayer.create(applicationContext, R.raw.p)
                Utils.configurePlayer(player)

                Utils.prepareView(findViewById<View>(R.id.v5))

                // Skipped without error when repository() returns null. The topic is lowercased,
                // as in the fetch in onCreate.
                Utils.repository()?.recordAnswer(
                    questions[index],
                    topicStr.lowercase(Locale.getDefault()),
                    "15"
                )
            }

        } catch (e: Exception) {

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.p)

        // The Topic extra is required, and a missing bundle or key throws here.
        val extras = intent.extras!!
        topicStr = extras.getString("Topic")!!

        Utils.initApp(this)

        screenDiagonal = computeScreenDiagonal()

        val topicTitle = findViewById<TextView>(R.id.U1)
        topicTitle.typeface = TypefaceLoader.load("fonts/Dosis-Bold.ttf", this)

        //Set Topic
        topicTitle.text = if (!topicStr.equals("-", true))
            // "-" stands for all topics and shows "Everything". Any other value must match a Topic
            // enum name, or valueOf throws.
            Topic.valueOf(topicStr).displayName()
        else
            "Everything"

        //Back button and get reward
        val backButton = findViewById<ImageButton>(R.id.g)
        backButton.setOnClickListener(this)

        val getReward = findViewById<RelativeLayout>(R.id.x4)
        getReward.setOnClickListener(this)


        //Set getReward icon
        loadImageIcon(findViewById<ImageView>(R.id.i3), R.drawable.r0, 60, 60)

        //Reward Message
        relReward = findViewById(R.id.v5)
        textScoreReward = findViewById(R.id.H6)
        // Fixed label matching the 5 points onLetterPicked awards.
        textScoreReward.text = "+5"

        //Score
        txtScore = findViewById(R.id.b6)

        btnNext = findViewById(R.id.h0)
        btnListen = findViewById(R.id.E2)
        btnClearAnswer = findViewById(R.id.g2)
        textAnswer = findViewById(R.id.s7)
        buttonsContainer = findViewById(R.id.N1)

        //infoLayout
        relInfo = findViewById(R.id.M4)
        val triesLeftText = findViewById<TextView>(R.id.C7)
        triesLeftText.typeface = TypefaceLoader.load("fonts/Dosis-Bold.ttf", this)
        // Hidden until the first correct answer animates it in.
        relInfo.visibility = View.INVISIBLE

        //Set Button's Listeners
        btnNext.setOnClickListener(this)
        btnListen.setOnClickListener(this)
        btnClearAnswer.setOnClickListener(this)
        btnClearAnswer.visibility = View.INVISIBLE

        //Build Word List
        questions = Utils.loadWords(this, topicStr)
        // The local list is shuffled before merging. If the repository is null or the fetch fails,
        // the shuffled local list is kept as it is.
        Collections.shuffle(questions)
        try {
            questions = Utils.mergeWords(
                Utils.repository()!!.fetchWords(
                    topicStr.trim().lowercase(Locale.getDefault()),
                    "15"
                ),
                questions
            )
        } catch (e: Exception) {
        }

        // index must be 0 before nextQuestion so the first word is shown.
        index = 0
        nextQuestion()

        // The banner loads only when the stored launch count is 0.
        if (Prefs.getLaunchCount(this) == 0)
            loadBannerAd()
    }

    override fun onClick(v: View) {
        val id = v.id
        // The back button and the reward area both close the screen.
        if (id == R.id.g || id == R.id.x4) {
            finish()
        } else if (id == R.id.h0) {
            // Moves to the next word and wraps to 0 after the last one.
            index = if (index < questions.size - 1) index + 1 else 0
            nextQuestion()
        } else if (id == R.id.E2 || id == R.id.F2) {
            replayWord()
        } else if (id == R.id.g2) {
            deleteLetter()
        }
    }
}
