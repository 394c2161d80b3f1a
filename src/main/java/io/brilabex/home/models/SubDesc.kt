package io.brilabex.home.models

data class SubDesc(var date: String, var length: Int) {
}
