package com.tellemex.data.model

class ServerConfig
