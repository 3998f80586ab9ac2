package id.landefen.free.net
