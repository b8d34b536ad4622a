package com.pelberio.mika.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.VolumeOff
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.WarningAmber

/** The app's glyphs, named by what they mean; drawn with Material icons. */
object MikaIcons {
    val alarm = Icons.Outlined.Alarm
    val back = Icons.AutoMirrored.Outlined.ArrowBack
    val bell = Icons.Outlined.Notifications
    val book = Icons.AutoMirrored.Outlined.MenuBook
    val bug = Icons.Outlined.BugReport
    val check = Icons.Outlined.Check
    val chevron = Icons.Outlined.ChevronRight
    val chevronRight = Icons.Outlined.ChevronRight
    val clock = Icons.Outlined.Schedule
    val close = Icons.Outlined.Close
    val code = Icons.Outlined.Code
    val copy = Icons.Outlined.ContentCopy
    val delete = Icons.Outlined.Delete
    val desktop = Icons.Outlined.Computer
    val doc = Icons.Outlined.Description
    val edit = Icons.Outlined.Edit
    val exclaim = Icons.Outlined.ErrorOutline
    val external = Icons.AutoMirrored.Outlined.OpenInNew
    val eyeOff = Icons.Outlined.VisibilityOff
    val forward = Icons.AutoMirrored.Outlined.ArrowForward
    val gear = Icons.Outlined.Settings
    val globe = Icons.Outlined.Language
    val hand = Icons.Outlined.PanTool
    val heart = Icons.Outlined.FavoriteBorder
    val home = Icons.Outlined.Home
    val info = Icons.Outlined.Info
    val key = Icons.Outlined.Key
    val lines = Icons.AutoMirrored.Outlined.Notes
    val link = Icons.Outlined.Link
    val lock = Icons.Outlined.Lock
    val menu = Icons.Outlined.Menu
    val message = Icons.Outlined.ChatBubbleOutline
    val moon = Icons.Outlined.DarkMode
    val more = Icons.Outlined.MoreHoriz
    val mute = Icons.AutoMirrored.Outlined.VolumeOff
    val new = Icons.Outlined.AddComment
    val phone = Icons.Outlined.PhoneAndroid
    val pin = Icons.Outlined.PushPin
    val plus = Icons.Outlined.Add
    val quote = Icons.Outlined.FormatQuote
    val refresh = Icons.Outlined.Refresh
    val route = Icons.Outlined.Route
    val scan = Icons.Outlined.QrCodeScanner
    val screens = Icons.Outlined.Devices
    val search = Icons.Outlined.Search
    val selectText = Icons.Outlined.SelectAll
    val share = Icons.Outlined.Share
    val shield = Icons.Outlined.Shield
    val spark = Icons.Outlined.AutoAwesome
    val star = Icons.Outlined.StarOutline
    val stop = Icons.Outlined.Stop
    val sun = Icons.Outlined.LightMode
    val terminal = Icons.Outlined.Terminal
    val trash = Icons.Outlined.Delete
    val up = Icons.Outlined.ArrowUpward
    val warning = Icons.Outlined.WarningAmber
    val wrench = Icons.Outlined.Build
}
