/*
 * A Binder subclass built from an AmsipServiceBase, which it does not keep as a property.
 */
package com.welnorix.ehome2.sip

import android.os.Binder
import com.beldanix.amsip.AmsipServiceBase

class ServiceBinder(service: AmsipServiceBase) : Binder()
