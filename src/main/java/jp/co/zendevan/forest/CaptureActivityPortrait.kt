/*
 * Subclasses the barcode library's CaptureActivity and adds no behaviour of its own.
 */
package jp.co.zendevan.forest

import com.journeyapps.barcodescanner.CaptureActivity

class CaptureActivityPortrait: CaptureActivity() {

}
