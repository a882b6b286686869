package com.brivoto.vpn.repo

import okhttp3.Request

object HeaderTag{


    /**
     * Tag
     * */
    const val TAG = "request_tag_header"

    /**
     * Device Name Key
     * */
    const val DEVICE_NAME_KEY = "Device-Name"


    /**
     * Tag Binary Group
     * 000 ... 000000 to 111 ... 111111111,
     * value = 1 means this group will do .
     * */

    /**
     * Domains Group
     * */
    const val DOMAINS = 0x0001

    /**
     * Third Group
     * */
    const val THIRD = 0b0011

    /**
     * Ad Check Group
     * */
    const val AD_CHECK = 0b0100



    //// Single Group
    ///////////////////////////
    /**
     * Device Name Holder
     * */
    const val DEVICE_NAME_HOLDER = 0x0001


    /**
     * Check is this request should do specify Tag
     * */
    fun check(request: Request, flag: Int):Boolean{
        // The header is read as a decimal bit mask, and every bit of flag must be set. For
        // example, "3" passes DOMAINS (1) and THIRD (3), while "1" fails THIRD. A missing or
        // non-numeric header gives false.
        return request.header(TAG)?.toIntOrNull()?.let { it and flag == flag }?:false
    }
}
