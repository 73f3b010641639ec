package com.beldanix.amsip.stub;

import com.beldanix.amsip.CheckCpu;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for CheckCpu's natives (the engine's CPU probe), as a Robolectric shadow: it reports
 * the host's CPU family and no feature bits.
 */
@Implements(value = CheckCpu.class, isInAndroidSdk = false)
public class ShadowCheckCpu {

    @Implementation
    protected int getcpufamily() {
        String arch = System.getProperty("os.arch");
        if (arch.equals("aarch64"))
            return 4;
        if (arch.equals("amd64") || arch.equals("x86_64"))
            return 5;
        return 0;
    }
}
