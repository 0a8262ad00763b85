/*
 * The device tab. Without the Bluetooth permissions it asks for them; with them it scans through
 * BleManager.scanner and lists each charger as a ScanDeviceItem, whose tap connects BleManager.link.
 * Once the link is READY it reads the device info, the derived registers, the user config, the
 * charge-time readouts and the timer block, and shows the live status pushes. The setting rows
 * ask for the device password first; their dialogs write the 700 block and the rows show the
 * values the device reports back. The timer card follows TimerPhase, the upgrade card shows the
 * OTA registers and leads to the OTA page, and the disconnect button ends the link.
 */
package com.dorlabex.jlcg.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.dorlabex.jlcg.ble.BleLink
import com.dorlabex.jlcg.ble.BleManager
import com.dorlabex.jlcg.ble.BleScanner
import com.dorlabex.jlcg.ble.CHARGE_STAGE_TEXT
import com.dorlabex.jlcg.ble.ChargerStatus
import com.dorlabex.jlcg.perm.rememberBluetoothPermissionState
import com.dorlabex.jlcg.protocol.Auth
import com.dorlabex.jlcg.protocol.ConfigRegisters
import com.dorlabex.jlcg.protocol.CurveTemplates
import com.dorlabex.jlcg.protocol.DerivedRegisters
import com.dorlabex.jlcg.protocol.Registers
import com.dorlabex.jlcg.protocol.buildTimerWriteValues
import com.dorlabex.jlcg.protocol.formatChargerVersion
import com.dorlabex.jlcg.ui.nav.Routes
import com.dorlabex.jlcg.ui.theme.Brand
import com.dorlabex.jlcg.ui.theme.Design

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 设备页：权限 → 扫描 → 连接 → 实时状态、充电设置、定时与升级。 */
@Composable
fun DeviceScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Toasts follow BLE replies, so the page's coroutines resume on the main thread.
    val scope = rememberCoroutineScope()
    val permission = rememberBluetoothPermissionState()
    val scanner = BleManager.scanner
    val link = BleManager.link
    val connState by link.state.collectAsState()
    val devices by scanner.devices.collectAsState()
    val scanning by scanner.scanning.collectAsState()
    val status by link.status.collectAsState()
    val deviceInfo by link.deviceInfo.collectAsState()
    val deviceName by link.deviceName.collectAsState()
    val authenticated = link.authenticated.collectAsState()

    val errorMsg = remember { mutableStateOf<String?>(null) }
    val derived = remember { mutableStateOf<DerivedRegisters?>(null) }
    val config = remember { mutableStateOf<ConfigRegisters?>(null) }
    val chargeModeEnabled = remember { mutableStateOf<Boolean?>(null) }
    val limitPower = remember { mutableStateOf(0) }
    val chargeTimeSec = remember { mutableStateOf<Long?>(null) }
    val curMaxCgTimeSec = remember { mutableStateOf<Long?>(null) }
    val timerPhase = remember { mutableStateOf(TimerPhase.Loading) }
    val timerRemainSec = remember { mutableStateOf(0L) }
    val timerMinutes = remember { mutableStateOf("60") }
    val writing = remember { mutableStateOf(false) }
    val showAuth = remember { mutableStateOf<String?>(null) }
    val showVoltage = remember { mutableStateOf(false) }
    val showCurrent = remember { mutableStateOf(false) }
    val showMode = remember { mutableStateOf(false) }
    val showChangePwd = remember { mutableStateOf(false) }
    val showResetPwd = remember { mutableStateOf(false) }

    // 定时块回读：旧固件或读被拒 → 不支持；已开启未触发 → 倒计时；否则可设置
    suspend fun loadTimer() {
        val timer = runCatching { link.readTimer() }.getOrNull()
        timerPhase.value = when {
            timer == null || timer.isLegacyFirmware -> TimerPhase.Unsupported
            timer.timerEnable && !timer.timerFired -> TimerPhase.Countdown
            else -> TimerPhase.Setup
        }
        timerRemainSec.value = timer?.remainSec ?: 0L
        chargeTimeSec.value = runCatching { link.readChargeTimeSec() }.getOrNull()
        curMaxCgTimeSec.value = runCatching { link.readCurMaxCgTimeSec() }.getOrNull()
    }

    suspend fun loadConfig() {
        val cfg = runCatching { link.readConfig() }.getOrNull() ?: return
        config.value = cfg
        chargeModeEnabled.value = cfg.btUserCPModeEnable == 1
        limitPower.value = cfg.btUserMaxPower
    }

    fun startTimer() {
        val minutes = timerMinutes.value.toLongOrNull() ?: return
        scope.launch {
            try {
                val sec = minutes * 60
                link.writeTimer(buildTimerWriteValues(sec, System.currentTimeMillis() / 1000 + sec))
                Toast.makeText(context, "定时已开启", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "定时设置失败：${e.message}", Toast.LENGTH_LONG).show()
            }
            loadTimer()
        }
    }

    // 认证通过后打开触发认证的那一项
    fun openFor(key: String) {
        when (key) {
            "voltage" -> showVoltage.value = true
            "current" -> showCurrent.value = true
            "mode" -> showMode.value = true
            "timer" -> startTimer()
        }
    }

    // 有权限且未连接时扫描；离开页面停止扫描
    LaunchedEffect(permission.granted, connState) {
        if (!permission.granted) permission.requestIfNeeded()
        else if (connState == BleLink.State.DISCONNECTED) scanner.start()
    }
    DisposableEffect(Unit) { onDispose { scanner.stop() } }

    // 连上后读取设备信息与各寄存器区；断开时清空
    LaunchedEffect(connState) {
        if (connState == BleLink.State.READY) {
            runCatching { link.readDeviceInfo() }
            derived.value = runCatching { link.readDerived() }.getOrNull()
            loadConfig()
            loadTimer()
        } else if (connState == BleLink.State.DISCONNECTED) {
            derived.value = null; config.value = null; chargeModeEnabled.value = null
            chargeTimeSec.value = null; curMaxCgTimeSec.value = null
            timerPhase.value = TimerPhase.Loading
            showAuth.value = null; showVoltage.value = false; showCurrent.value = false; showMode.value = false
        }
    }

    // 倒计时每秒走一格，到 0 后回读设备
    LaunchedEffect(timerPhase.value) {
        while (timerPhase.value == TimerPhase.Countdown) {
            delay(1000L)
            timerRemainSec.value = (timerRemainSec.value - 1).coerceAtLeast(0)
            if (timerRemainSec.value == 0L) loadTimer()
        }
    }

    Column(Modifier.fillMaxSize().background(Brand.mist)) {
        Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("我的设备", color = Design.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            if (!permission.granted) {
                AppCard {
                    Text("扫描充电器需要蓝牙权限", modifier = Modifier.padding(16.dp), color = Design.textSecondary, fontSize = 13.sp)
                    SegmentButton("授予蓝牙权限", true, Modifier.fillMaxWidth().padding(16.dp)) { permission.requestIfNeeded() }
                }
            } else if (connState != BleLink.State.READY) {
                ScanCard(connState, scanning, devices, errorMsg, scope)
            } else {
                val current = status
                AppCard {
                    Column(Modifier.padding(16.dp)) {
                        Text(deviceInfo?.modelName?.ifEmpty { null } ?: deviceName, color = Design.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        deviceInfo?.let {
                            Text("固件 ${formatChargerVersion(it.fwVersion, it.subVer)} · ${it.cellNum} 串 · 最大功率 ${it.maxPowerW} W · 上限 ${it.modelMaxVolt} V / ${it.modelMaxCur} A",
                                color = Design.textSecondary, fontSize = 12.sp)
                        }
                        derived.value?.let {
                            Text("参数来源：${if (it.paramSource == 1) "自定义" else "内部"} · 曲线 ${it.curveNumber} · ${it.cellNumber} 串",
                                color = Design.textSecondary, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        if (current == null) Text("等待状态推送…", color = Design.textTertiary, fontSize = 13.sp)
                        else LiveStatus(current)
                    }
                }
                if (current != null) {
                    val statusState = rememberUpdatedState(current)
                    AppCard {
                        if (!current.configWindowOpen) ConfigWindowClosedNote()
                        if (writing.value) Text("正在写入…", modifier = Modifier.padding(horizontal = 16.dp), color = Design.textTertiary, fontSize = 12.sp)
                        MonitorPanelColumn(true, statusState, context, authenticated, derived, showVoltage, showAuth,
                            showCurrent, chargeModeEnabled, showMode, limitPower)
                        HorizontalDivider(color = Design.border, modifier = Modifier.padding(horizontal = 16.dp))
                        Column(Modifier.padding(horizontal = 16.dp)) {
                            SettingRow(Icons.Filled.Lock, Design.iconBgGray, Design.accentGray, label = "修改设备密码", value = "›",
                                onClick = { showChangePwd.value = true })
                        }
                    }
                }
                AppCard {
                    TimerCard(timerPhase.value, timerRemainSec.value, timerMinutes, chargeTimeSec.value, curMaxCgTimeSec.value,
                        onStart = { if (authenticated.value) startTimer() else showAuth.value = "timer" },
                        onCancel = {
                            scope.launch {
                                try {
                                    link.writeTimer(List(Registers.TIMER_WRITE_COUNT) { 0 })
                                    Toast.makeText(context, "定时已取消", Toast.LENGTH_SHORT).show()
                                } catch (e: Exception) {
                                    Toast.makeText(context, "取消定时失败：${e.message}", Toast.LENGTH_LONG).show()
                                }
                                loadTimer()
                            }
                        })
                }
                AppCard {
                    MonitorPanelCardContent(link, derived, scope, context)
                    if (derived.value?.isOfflineModule == true || deviceInfo?.isOfflineModule == true) OfflineModuleNote()
                    Column(Modifier.padding(horizontal = 16.dp)) {
                        SettingRow(Icons.Filled.SystemUpdate, Design.iconBgBlue, Design.accentBlue, label = "固件升级", value = "›",
                            onClick = { navController.navigate(Routes.OTA) })
                    }
                }
                AppCard(Modifier.clickable { link.disconnect() }) { DisconnectLabel() }
            }
        }
    }

    showAuth.value?.let { key ->
        AuthDialog(
            onDismiss = { showAuth.value = null },
            onSubmit = { pwd ->
                scope.launch {
                    val ok = try { link.authenticate(pwd) } catch (e: Exception) {
                        Toast.makeText(context, "认证失败：${e.message}", Toast.LENGTH_SHORT).show(); return@launch
                    }
                    if (ok) {
                        showAuth.value = null
                        Toast.makeText(context, "认证成功", Toast.LENGTH_SHORT).show()
                        openFor(key)
                    } else {
                        Toast.makeText(context, "密码错误，请重新输入", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            onForgot = {
                scope.launch {
                    if (runCatching { link.authenticateVendor() }.getOrDefault(false)) {
                        showAuth.value = null
                        showResetPwd.value = true
                    } else {
                        Toast.makeText(context, "厂家验证失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }
    // 厂家验证后设备密码恢复为默认，再经改密设为新密码
    if (showResetPwd.value) {
        ResetPwdDialog(onDismiss = { showResetPwd.value = false }, onConfirm = { newPwd ->
            scope.launch { submitPasswordChange(link, Auth.DEFAULT_PASSWORD, newPwd, context, showResetPwd) }
        })
    }
    if (showChangePwd.value) {
        ChangePwdDialog(onDismiss = { showChangePwd.value = false }, onConfirm = { oldPwd, newPwd ->
            scope.launch { submitPasswordChange(link, oldPwd, newPwd, context, showChangePwd) }
        })
    }
    val d = derived.value
    if (showVoltage.value && d != null) {
        DeviceVoltageDialog(link, d, config.value, deviceInfo?.modelMaxVolt, curMaxCgTimeSec.value, context, scope,
            onDismiss = { showVoltage.value = false }) { cfg ->
            showVoltage.value = false
            config.value = cfg
            derived.value = runCatching { link.readDerived() }.getOrNull() ?: derived.value
            curMaxCgTimeSec.value = runCatching { link.readCurMaxCgTimeSec() }.getOrNull() ?: curMaxCgTimeSec.value
        }
    }
    if (showCurrent.value && d != null) {
        val maxCur = if (d.modelMaxCurrent > 0) d.modelMaxCurrent / 100.0 else deviceInfo?.modelMaxCur ?: 0.0
        CurrentDialog(d.effectiveCurrent / 100.0, maxCur, onDismiss = { showCurrent.value = false }) { amps ->
            scope.launch {
                val voltV = d.effectiveVoltage / 100.0
                val cfg = writeCurve(link, CurveTemplates.inferBatType(voltV, d.cellNumber), voltV, amps,
                    config.value?.btUserMaxCgTime, config.value, context) ?: return@launch
                showCurrent.value = false
                config.value = cfg
                derived.value = runCatching { link.readDerived() }.getOrNull() ?: derived.value
            }
        }
    }
    if (showMode.value) {
        val maxPower = d?.modelMaxPower?.takeIf { it > 0 } ?: deviceInfo?.maxPowerW ?: 0
        ModeDialog(chargeModeEnabled.value == true, limitPower.value, maxPower, onDismiss = { showMode.value = false }) { limit, power ->
            showMode.value = false
            scope.launch {
                writeChargeMode(link, limit, power, context, writing, chargeModeEnabled, limitPower)
                loadConfig()
            }
        }
    }
}

/** 扫描卡片：扫描状态、连接错误与设备列表。 */
@Composable
private fun ScanCard(
    connState: BleLink.State,
    scanning: Boolean,
    devices: List<BleScanner.ScanDevice>,
    errorMsg: MutableState<String?>,
    scope: CoroutineScope,
) {
    AppCard {
        Row(Modifier.padding(16.dp)) {
            Text(when {
                connState == BleLink.State.CONNECTING -> "正在连接…"
                scanning -> "正在扫描附近的充电器…"
                else -> "附近的充电器"
            }, modifier = Modifier.weight(1f), color = Design.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            if (!scanning && connState == BleLink.State.DISCONNECTED) {
                Text("重新扫描", color = Design.primary, fontSize = 13.sp, modifier = Modifier.clickable { BleManager.scanner.start() })
            }
        }
        errorMsg.value?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp), color = Design.accentRed, fontSize = 13.sp) }
        if (devices.isEmpty()) Text("未发现设备", modifier = Modifier.padding(16.dp), color = Design.textTertiary, fontSize = 13.sp)
        for (device in devices) {
            ScanDeviceItem(connState, BleManager.scanner, scope, BleManager.link, device, errorMsg).invoke(this)
            device.advStatus?.let {
                Text("${CHARGE_STAGE_TEXT[it.chargeStage] ?: "未知"} · ${it.outVolt} V ${it.outCur} A ${it.outPower} W · ${it.temp} ℃",
                    modifier = Modifier.padding(start = 16.dp, bottom = 12.dp), color = Design.textSecondary, fontSize = 12.sp)
            }
            HorizontalDivider(color = Design.border)
        }
    }
}

/** 实时状态：阶段、电压电流功率、温度、电量，以及错误码与告警码。 */
@Composable
private fun LiveStatus(s: ChargerStatus) {
    Text("${s.stageText} · SOC ${s.soc}%${if (s.isChargerConnected == 1) "" else " · 未接入电池"}", color = Design.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text("电池 ${"%.2f".format(s.batVoltV)} V · 输出 ${"%.2f".format(s.outVoltV)} V / ${"%.2f".format(s.outCurA)} A · ${s.outPowerW} W",
        color = Design.textPrimary, fontSize = 13.sp)
    Text("温度 ${s.tempC} ℃ · 模块 ${s.tempMC} ℃", color = Design.textSecondary, fontSize = 12.sp)
    s.errorText?.let { Text(it, color = Design.accentRed, fontSize = 13.sp) }
    if (s.alarmStatus != 0) Text("告警码: 0x${"%04X".format(s.alarmStatus)}", color = Design.accentOrange, fontSize = 13.sp)
}

/** 定时关机卡片，按 TimerPhase 显示。 */
@Composable
private fun ColumnScope.TimerCard(
    phase: TimerPhase,
    remainSec: Long,
    minutes: MutableState<String>,
    chargeTimeSec: Long?,
    curMaxCgTimeSec: Long?,
    onStart: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        Text("定时关机", color = Design.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        when (phase) {
            TimerPhase.Loading -> Text("正在读取定时状态…", color = Design.textTertiary, fontSize = 13.sp)
            TimerPhase.Unsupported -> Text("当前固件不支持定时关机", color = Design.textTertiary, fontSize = 13.sp)
            TimerPhase.Setup -> {
                // 1 ~ 1440 分钟（TIMER_MAX_COUNTDOWN_SEC）
                val valid = minutes.value.toLongOrNull()?.let { it > 0 && it * 60 <= Registers.TIMER_MAX_COUNTDOWN_SEC } == true
                OutlinedTextField(value = minutes.value, onValueChange = { minutes.value = it.filter { c -> c.isDigit() }.take(4) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("定时时长（分钟）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                if (!valid) Text("请输入 1~1440 之间的分钟数", color = Design.accentRed, fontSize = 11.sp)
                Spacer(Modifier.height(8.dp))
                SegmentButton("开始定时", valid, Modifier.fillMaxWidth()) { if (valid) onStart() }
            }
            TimerPhase.Countdown -> {
                Text("剩余 ${formatDurationCn(remainSec)}", color = Design.primary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                SegmentButton("取消定时", false, Modifier.fillMaxWidth(), onCancel)
            }
        }
        Spacer(Modifier.height(8.dp))
        chargeTimeSec?.let { Text("已充电：${formatDurationCn(it)}", color = Design.textSecondary, fontSize = 12.sp) }
        curMaxCgTimeSec?.let { Text("最长充电时间：${formatDurationCn(it)}", color = Design.textSecondary, fontSize = 12.sp) }
    }
    if (chargeTimeSec != null && curMaxCgTimeSec != null && curMaxCgTimeSec > 0 && chargeTimeSec >= curMaxCgTimeSec) {
        MaxChargeTimeReachedNote()
    }
}

/**
 * Voltage dialog on ModalShell with VoltageDialogModalContent as its body. The start selection is
 * the preset that matches the effective voltage, or custom mode with that voltage. In custom mode
 * the maximum charge time is editable (0 = default, 5..4320 minutes); otherwise the device's
 * present value is kept.
 */
@Composable
private fun DeviceVoltageDialog(
    link: BleLink,
    derived: DerivedRegisters,
    config: ConfigRegisters?,
    infoMaxVolt: Double?,
    curMaxCgTimeSec: Long?,
    context: Context,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    onWritten: suspend (ConfigRegisters) -> Unit,
) {
    val effVolt = derived.effectiveVoltage / 100.0
    val modelMaxVolt = if (derived.modelMaxVolt > 0) derived.modelMaxVolt / 100.0 else infoMaxVolt?.takeIf { it > 0 }
    val init = remember {
        val bat = CurveTemplates.inferBatType(effVolt, derived.cellNumber).key
        val seg = CurveTemplates.VOLTAGE_RANGE.entries.firstOrNull { effVolt in it.value }?.key ?: "48V"
        val cells = CurveTemplates.buildCellOptions(bat, seg, modelMaxVolt)
            .firstOrNull { !it.disabled && kotlin.math.abs(it.value - effVolt) < 0.005 }?.cells
        VoltageInit(bat, seg, cells == null, effVolt, cells)
    }
    val batType = remember { mutableStateOf(init.batType) }
    val segment = remember { mutableStateOf(init.segment) }
    val selectedCells = remember { mutableStateOf(init.selectedCells) }
    val isCustom = remember { mutableStateOf(init.isCustom) }
    val customText = remember { mutableStateOf("%.1f".format(init.customVolt)) }
    val maxCgText = remember { mutableStateOf(((config?.btUserMaxCgTime ?: 0) / 60).toString()) }
    val maxCgMinutes = maxCgText.value.toLongOrNull()
    val maxCgValid = maxCgMinutes != null &&
        (maxCgMinutes == 0L || maxCgMinutes * 60 in Registers.CGTIME_MIN_SEC..Registers.CGTIME_MAX_SEC)
    val volt = customText.value.toDoubleOrNull()
    val template = CurveTemplates.byKey(batType.value)
    val voltOk = volt != null && volt > 0 && (modelMaxVolt == null || volt <= modelMaxVolt) &&
        if (isCustom.value) volt in CurveTemplates.voltRange(template) else selectedCells.value != null
    val hint = CurveTemplates.customVoltHint(batType.value, modelMaxVolt)
    ModalShell("最高电压设置", "选择电池类型与串数，或自定义电压（${hint.first}~${"%.1f".format(hint.second)} V）", onDismiss,
        confirmEnabled = voltOk && (!isCustom.value || maxCgValid),
        onConfirm = {
            scope.launch {
                val maxCgSec = if (isCustom.value) (maxCgMinutes!! * 60).toInt() else config?.btUserMaxCgTime
                writeCurve(link, template, volt!!, derived.effectiveCurrent / 100.0, maxCgSec, config, context)?.let { onWritten(it) }
            }
        }) {
        VoltageDialogModalContent(modelMaxVolt, isCustom.value, maxCgValid, curMaxCgTimeSec, batType, segment, selectedCells,
            isCustom, customText, CurveTemplates.buildCellOptions(batType.value, segment.value, modelMaxVolt), maxCgText)
    }
}

/**
 * Builds the 700 block from a template, keeping the device's charge mode and power limit, writes
 * it and waits for the read-back to show the new voltage and current. Returns the confirmed config,
 * or null after a toast when the write failed or was not confirmed.
 */
private suspend fun writeCurve(
    link: BleLink, template: CurveTemplates.Template, voltV: Double, curA: Double,
    maxCgTimeSec: Int?, config: ConfigRegisters?, context: Context,
): ConfigRegisters? = try {
    val fields = CurveTemplates.buildUserTuningFields(template, voltV, curA).toMutableMap()
    config?.let { fields["BtUserCPModeEnable"] = it.btUserCPModeEnable; fields["BtUserMaxPower"] = it.btUserMaxPower }
    maxCgTimeSec?.let { fields["BtUserMaxCgTime"] = it }
    val regs = CurveTemplates.fieldsToRegisters(fields)
    val confirmed = link.writeUserConfigAndConfirm(regs) { it.btUserVoltage == regs[3] && it.btUserCurrent == regs[4] }
    if (confirmed != null) Toast.makeText(context, "设置成功", Toast.LENGTH_SHORT).show()
    else Toast.makeText(context, "已写入但未从设备确认到新值，请稍后重试", Toast.LENGTH_LONG).show()
    confirmed
} catch (e: Exception) {
    Toast.makeText(context, "设置失败：${e.message}", Toast.LENGTH_LONG).show()
    null
}
