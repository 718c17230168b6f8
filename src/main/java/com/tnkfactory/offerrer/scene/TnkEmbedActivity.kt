/*
 * Shows an offerwall ad list embedded in this screen: start launches the activity with an app id
 * extra, onCreate loads the offerwall behind a progress dialog, and on success adds the list view
 * for that id to the layout's contents container. On failure only a toast appears.
 */
package com.tnkfactory.offerrer.scene

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.tnkfactory.ad.TnkError
import com.tnkfactory.ad.TnkOfferwall
import com.tnkfactory.ad.TnkResultListener
import com.tnkfactory.offerrer.R
import com.tnkfactory.offerrer.databinding.ActivityTnkEmbedBinding

class TnkEmbedActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        fun start( context: Context, appId: Long? = 0) {
            val intent = Intent(context, TnkEmbedActivity::class.java)
            intent.putExtra("appId", appId)
            context.startActivity(intent)
        }
    }

    /**
     * Lazy, so the layout becomes the content view only when first read, which happens in
     * onSuccess; until then the screen shows just the progress dialog.
     */
    val binding by lazy {
        DataBindingUtil.setContentView(this, R.layout.activity_tnk_embed) as ActivityTnkEmbedBinding
    }

    val offerwall by lazy {
        TnkOfferwall(this)
    }

    /**
     * Read from the launching intent on each access; 0 when the extra is absent.
     */
    val appId get() = intent.getLongExtra("appId", 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var progressDlg = ProgressDialog(this, 0)
        progressDlg.show()

        // Both callbacks dismiss the dialog first, so it closes whichever way the load ends.
        offerwall.load(object : TnkResultListener {
            override fun onFail(error: TnkError) {
                progressDlg.dismiss()
                Toast.makeText(this@TnkEmbedActivity, "error : ${error.message}", Toast.LENGTH_SHORT).show()
            }

            override fun onSuccess() {
                progressDlg.dismiss()
                val list = offerwall.getAdListView(appId)
                binding.contents.addView(list)
            }
        })
    }
}
