/*
 * Contact details whose text getters trim each raw field and yield null for blank or placeholder
 * values.
 */
package com.dorlabex.jlcg.content

/** 售后/联系方式 */
data class SupportInfo(
    val phone: String = "",
    val email: String = "",
    val address: String = "",
    val hours: String = "",
    val siteUrl: String = "",
) {
    val phoneText: String?
        get() = phone.clean()

    val emailText: String?
        get() = email.clean()

    val addressText: String?
        get() = address.clean()

    val hoursText: String?
        get() = hours.clean()

    /** 去除首尾空白，空值或占位数据返回 null */
    private fun String.clean(): String? {
        val s = trim()
        // Matching is by substring, so "XX 路 8号" becomes null; siteUrl has no cleaned getter.
        return if (s.isEmpty() || s.contains("占位") || s.contains("XXXX") || s.contains("XX 路")) null else s
    }
}
