package dev.localtype.launcher.ui
