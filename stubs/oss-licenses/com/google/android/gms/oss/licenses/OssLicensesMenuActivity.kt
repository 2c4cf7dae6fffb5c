// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity, which the registry does not
// serve: a plain screen titled from the "title" extra, as MainActivity opens it.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {
    /**
     * Unlike the library's screen, this stub lists no licences; it only sets the title.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("title")?.let { title = it }
    }
}
