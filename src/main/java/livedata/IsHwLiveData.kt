package livedata

import androidx.lifecycle.MutableLiveData

/** Whether this install is on the HW channel; posted by MainApplication once the channel is known. */
object IsHwLiveData : MutableLiveData<Boolean>()
