/*
 * Builds JSON request bodies for the home portal server and posts them over HTTPS to PHP endpoints
 * on the stored server address, passing the caller's OkHttp callback straight to the HTTP client.
 * Every body starts from buildCredentials, so each request carries the account and password
 * currently held in the instance. login overwrites the server address, account and password before
 * posting, so later calls use whatever login set last, or the constructor values if login was
 * never called. Poll and facility requests share a Version/Command/Type/Parameter envelope. Device
 * requests use DeviceType/ID/Action keys and go through postDeviceCommand, which logs them first.
 */
package com.welnorix.ehome2.api

import core.util.net.HttpClient
import common.lib.core.AppLog
import okhttp3.Callback as HttpCallback
import org.json.JSONObject

/**
 * PortalApi：負責建立並送出 HTTP Request
 */
class PortalApi(private var serverIp: String ="",
                private var account: String="",
                private var password: String = "") {

    private val httpClient = HttpClient()
    /**
     * Sent as "Version" only in poll and facility envelopes; login, message, info and device
     * requests do not include it.
     */
    private val version = "1.0"



    /**
     * Returns a fresh object on each call, so keys added by one request never appear in another,
     * and it reads account and password at call time, after any login update.
     */
    private fun buildCredentials(): JSONObject {
        return JSONObject().apply {
            put("Account", this@PortalApi.account)
            put("Password", this@PortalApi.password)
        }
    }

    /**
     * All facility, points and reservation commands go to this one endpoint, which tells them
     * apart by Command and Parameter.
     */
    private fun postFacility(json:JSONObject,callback: HttpCallback) {
        val url = "https://$serverIp/ehome2/facility/main.php"
        httpClient.post(url, json.toString(), callback)
    }

    /**
     * Poll list, poll detail, poll result and answer submissions share this endpoint and are told
     * apart by Parameter.Type.
     */
    private fun postPoll(json:JSONObject,callback: HttpCallback) {
        val url = "https://$serverIp/ehome2/control/Poll.php"
        httpClient.post(url, json.toString(), callback)
    }

    /**
     * The log line parses a copy from json.toString() and removes Password from that copy, so the
     * body posted below still contains the password.
     */
    private fun postDeviceCommand(
        json: JSONObject,
        callback: HttpCallback
    ) {
        // 記錄時不含密碼
        AppLog.log(JSONObject(json.toString()).apply { remove("Password") }.toString())
        val url = "https://$serverIp/ehome2/control/SetDevice.php"
        httpClient.post(url, json.toString(), callback)
    }

    /**
     * The fields are assigned before buildCredentials and the URL are built because both read
     * them; this request and every later one use the new values.
     */
    fun login(serverIP:String, account: String, password: String,callback: HttpCallback) {
        this.serverIp = serverIP
        this.account = account
        this.password = password
        val json = buildCredentials()
        val url = "https://$serverIp/ehome2/control/Login.php"
        httpClient.post(url, json.toString(), callback)
    }
    fun getMessages(callback: HttpCallback) {
        val json = buildCredentials()
        val url = "https://$serverIp/ehome2/control/GetMessages.php"
        httpClient.post(url, json.toString(), callback)
    }
    /**
     * "ID": "All" asks for every light in one request, whereas getSecurityInfo below sends no ID
     * at all.
     */
    fun getLightInfo(callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "Light")
            put("ID", "All")
        }

        val url = "https://$serverIp/ehome2/control/GetDeviceInfo.php"
        httpClient.post(url, json.toString(), callback)
    }

    fun getSecurityInfo(callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "Security")
        }

        val url = "https://$serverIp/ehome2/control/GetDeviceInfo.php"
        httpClient.post(url, json.toString(), callback)
    }

    /**
     * Parameter is a nested JSON object and Ans goes as a number; for example, answer 2 gives
     * {"Type":"PollSet","UUID":uuid,"Ans":2}.
     */
    fun setPoll(uuid: String, answer: Int, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("Version", version)
            put("Command", "Set")
            put("Type", "Json")
            val parameter = JSONObject()
            parameter.put("Type", "PollSet")
            parameter.put("UUID", uuid)
            parameter.put("Ans", answer)
            put("Parameter", parameter)
        }
        postPoll(json,callback)
    }

    fun queryPollList(callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("Version", version)
            put("Command", "Query")
            put("Type", "Json")
            val parameter = JSONObject()
            parameter.put("Type", "PollList")
            put("Parameter", parameter)
        }
        postPoll(json,callback)
    }

    fun queryPoll(uuid: String, callback: HttpCallback) {
        val json = buildCredentials().apply {
            val parameter = JSONObject()
            put("Version", version)
            put("Command", "Query")
            put("Type", "Json")
            parameter.put("Type", "Poll")
            parameter.put("UUID", uuid)
            put("Parameter", parameter)
        }
        postPoll(json,callback)
    }

    fun queryPollResult(uuid: String, callback: HttpCallback) {
        val json = buildCredentials().apply {
            val parameter = JSONObject()
            put("Version", version)
            put("Command", "Query")
            put("Type", "Json")
            parameter.put("Type", "PollResult")
            parameter.put("UUID", uuid)
            put("Parameter", parameter)
        }
        postPoll(json,callback)
    }

    /**
     * The ID is sent as a string, so id 3 becomes "ID":"3"; action is passed through unchanged.
     */
    fun controlAc(id: Int, action: String, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "AC")
            put("ID", id.toString())
            put("Action", action)
        }
        postDeviceCommand(json, callback)
    }

    fun controlCurtain(id: Int, action: String, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "Curtain")
            put("ID", id.toString())
            put("Action", action)
        }
        postDeviceCommand(json, callback)
    }

    /**
     * No Action key is sent, so the request names only the device type and ID.
     */
    fun controlGas(id: Int, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "Gas")
            put("ID", id.toString())
        }
        postDeviceCommand(json, callback)
    }

    /**
     * Maps the flag to the server's words: true sends "On" and false sends "Off".
     */
    fun controlLight(id: Int, on: Boolean, callback: HttpCallback) {
        val action = if (on) "On" else "Off"
        val json = buildCredentials().apply {
            put("DeviceType", "Light")
            put("ID", id.toString())
            put("Action", action)
        }
        postDeviceCommand(json, callback)
    }

    /**
     * Here the ID is put as a JSON number (3, not "3"), unlike controlAc, controlCurtain and
     * controlLight; controlLoop does the same.
     */
    fun controlDoor(id: Int, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "Door")
            put("ID", id)
        }
        postDeviceCommand(json, callback)
    }

    /**
     * With Type "String", Parameter is a plain word naming what to list; queryPoints and
     * queryReservation differ only in that word.
     */
    fun queryFacility(callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("Version", version)
            put("Command", "Query")
            put("Type", "String")
            put("Parameter", "Facility")
        }
        postFacility(json,callback)
    }

    fun queryPoints(callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("Version", version)
            put("Command", "Query")
            put("Type", "String")
            put("Parameter", "Point")
        }
        postFacility(json,callback)
    }

    /**
     * Parameter is the nested object serialized to a string, not embedded as an object. For
     * example, id 5 gives "Parameter":"{\"fid\":5,\"user\":1,\"from\":...,\"to\":...}", and user
     * is always 1. from and to are passed as given.
     */
    fun reserveFacility(id: Int, from: String, to: String, callback: HttpCallback) {
        val json = buildCredentials().apply {
            val parameter = JSONObject()
            put("Version", version)
            put("Command", "Reserve")
            put("Type", "Json")
            parameter.put("fid", id)
            parameter.put("user", 1)
            parameter.put("from", from)
            parameter.put("to", to)
            put("Parameter", parameter.toString())
        }
        postFacility(json,callback)
    }

    fun queryReservation(callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("Version", version)
            put("Command", "Query")
            put("Type", "String")
            put("Parameter", "Reservation")
        }
        postFacility(json,callback)
    }

    /**
     * The reservation UUID itself is the string Parameter.
     */
    fun cancelReservation(uuid: String, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("Version", version)
            put("Command", "Cancel")
            put("Type", "String")
            put("Parameter", uuid)
        }
        postFacility(json,callback)
    }

    /**
     * Arms or disarms security as a whole, so no ID is sent.
     */
    fun setSecurity(on: Boolean, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "Security")
            put("Action", if (on) "On" else "Off")
        }
        postDeviceCommand(json, callback)
    }

    fun controlLoop(id: Int, action: String, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "Loop")
            put("ID", id)
            put("Action", action)
        }
        postDeviceCommand(json, callback)
    }

    /**
     * Sends Mode where other device commands send Action; mode is passed through unchanged.
     */
    fun setSituation(mode: String, callback: HttpCallback) {
        val json = buildCredentials().apply {
            put("DeviceType", "Situation")
            put("Mode", mode)
        }
        postDeviceCommand(json, callback)
    }
}
