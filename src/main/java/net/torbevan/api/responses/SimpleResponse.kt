package net.torbevan.api.responses

import net.torbevan.api.responses.base.BaseResponse

// expects only a status from server
class SimpleResponse: BaseResponse()
