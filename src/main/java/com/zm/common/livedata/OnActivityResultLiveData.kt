package com.zm.common.livedata

import app.core.common.result.ActivityResultInfo
import androidx.lifecycle.MutableLiveData

/**
 * Shared holder for the latest activity result; value may be null.
 */
object OnActivityResultLiveData : MutableLiveData<ActivityResultInfo?>()
