/*
 * Shows a captcha image, with a spinner over it while loading. Once init supplies the ApiManager,
 * load asks it for a captcha id and an image URL, stores the id and passes the URL to a background
 * task that downloads and decodes the bitmap. Tapping the image calls load again for a new
 * captcha. captchaId stays null from the start of each load until the API answers.
 */
package net.torbevan.screens.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

import java.net.URL

import net.torbevan.api.ApiManager
import net.torbevan.utils.ResourceUtils
import net.torbevan.utils.makeGone
import net.torbevan.utils.makeVisible

class CaptchaImage : FrameLayout {

    private var imageView: ImageView
    private var progressView: ProgressBar

    var captchaId : String? = null
        private set

    private var apiManager: ApiManager? = null

    private class DownloadTask(private val imageView: ImageView, private val progressView: ProgressBar) : AsyncTask<String, Unit, Bitmap?>() {
        /**
         * Only the first URL is used. A null URL, or any failure while opening or decoding, gives
         * a null bitmap.
         */
        override fun doInBackground(vararg params: String?): Bitmap? = params[0]?.let {
            try {
                URL(it).openStream().use { inputStream -> BitmapFactory.decodeStream(inputStream) }
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            progressView.makeGone()
            // A null result clears the image, so a failed download leaves the view empty instead
            // of showing the previous captcha.
            imageView.setImageBitmap(result)
        }

        override fun onCancelled(result: Bitmap?) {
            super.onCancelled(result)
            progressView.makeGone()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            progressView.makeVisible()
        }
    }

    init {
        imageView = ImageView(context).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setOnClickListener {
                load()
            }
        }
        addView(imageView)
        progressView = ProgressBar(context).apply {
            layoutParams = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ResourceUtils.dpToPx(resources, 32F).toInt()).apply {
                gravity = Gravity.CENTER
            }
            isIndeterminate = true
            // The spinner stays hidden until a load starts.
            makeGone()
        }
        addView(progressView)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    /**
     * load does nothing until this call sets apiManager, because the request is skipped while it
     * is null.
     */
    fun init(apiManager: ApiManager) {
        this.apiManager = apiManager
        load()
    }

    fun load() {
        progressView.makeVisible()
        // The id is cleared first so the old id cannot be read while the next captcha is loading.
        captchaId = null
        apiManager?.getCaptcha({ id, url ->
            captchaId = id
            DownloadTask(imageView, progressView).execute(url)
        }, { _, _ ->
            // A failed request shows no captcha, as a failed download does; a tap asks again.
            progressView.makeGone()
            imageView.setImageBitmap(null)
        })
    }
}
