package com.dorlabex.jlcg.ui.screens

/** 定时关机卡片的界面状态机。 */
internal enum class TimerPhase {
    /** 正在读取状态。 */
    Loading,

    /** 不支持定时关机。 */
    Unsupported,

    /** 未开启，可设置。 */
    Setup,

    /** 已开启，倒计时中。 */
    Countdown,
}
