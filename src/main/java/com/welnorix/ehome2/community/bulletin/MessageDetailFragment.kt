/*
 * Shows one bulletin message from its fragment arguments: "title" and "time" go into text views,
 * and "content" is shown either as text or, when it starts with "data:image", as a bitmap decoded
 * from the Base64 data after the first comma found at or past index 20. With no arguments the
 * inflated layout is returned unfilled, and with a null content neither content view's visibility
 * is changed.
 */
package com.welnorix.ehome2.community.bulletin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.welnorix.ehome2.R
import com.welnorix.ehome2.base.BaseFragment

class MessageDetailFragment : BaseFragment() {

    private fun decodeImage(base64: String): Bitmap? {
        // For example, "data:image/png;base64,AAAA" has its comma at index 21, so decoding starts
        // at "AAAA"; if no comma is found, indexOf gives -1 and the whole string is decoded.
        val base64Data = base64.substring(base64.indexOf(',', 20) + 1)
        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
        // BitmapFactory returns null for bytes it cannot decode, and that null goes straight to
        // setImageBitmap.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_message_detail, container, false)

        arguments?.let {
            view.findViewById<TextView>(R.id.title).text = it.getString("title")
            view.findViewById<TextView>(R.id.time).text = it.getString("time")

            view.findViewById<TextView>(R.id.top_title).setText(R.string.title_community_bulletin)
            view.findViewById<View>(R.id.back).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    popParentBackStack()
                }
            })

            val content = it.getString("content")
            val contentView = view.findViewById<TextView>(R.id.content)
            val imageView = view.findViewById<ImageView>(R.id.image)
            if (content != null) {
                if (content.startsWith("data:image")) {
                    // 圖片
                    contentView.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    imageView.setImageBitmap(decodeImage(content))
                } else {
                    imageView.visibility = View.GONE
                    contentView.visibility = View.VISIBLE
                    contentView.text = content
                }
            }
        }

        return view
    }

}
