package io.brilabex.home.view

class SquareLayout {
}
