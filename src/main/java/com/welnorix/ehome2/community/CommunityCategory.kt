/*
 * Lists three community section kinds as enum constants.
 */
package com.welnorix.ehome2.community

enum class CommunityCategory {
    Message, POLL, FACILITY,
}
