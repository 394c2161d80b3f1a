package io.brilabex.home.models

import io.brilabex.data.remote.models.Servers

class Group(val groupName: String, val serverList: List<Servers>) {
}
