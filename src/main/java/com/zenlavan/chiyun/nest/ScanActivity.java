package com.zenlavan.chiyun.nest;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR code scanner that ShareDeviceActivity opens through IntentIntegrator.
 */
public class ScanActivity extends CaptureActivity {
}
