package com.obnomex.app.source.remote.api

import com.obnomex.app.remote.api.ArticleService
import com.obnomex.app.remote.api.CustomerService
import com.obnomex.app.remote.api.MenuService
import com.obnomex.app.remote.api.ShareUrlService
import com.obnomex.app.remote.api.UserService

/**
 * The dependency graph names the remote.api services after their hosts: the SSO, Plenigo, online
 * article, navigation and P4P services are the same interfaces.
 */
typealias SSOService = UserService
typealias PlenigoService = CustomerService
typealias OnlineArticleService = ArticleService
typealias NewNavigationService = MenuService
typealias P4PService = ShareUrlService
