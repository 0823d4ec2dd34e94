package com.welvitor.sso;

/**
 * 
 * 定义常量类
 * 
 */
public class Constants {

	/**
	 * 定义官方网站票证TGT名
	 */
	public static final String TICKET_TGT = "ticketTGT";

	/**
	 * 定义官方网站票证ST名
	 */
	public static final String TICKET_ST = "ticketST";

	/**
	 * 定义验证信息authenticator名
	 */
	public static final String AUTHENTICATOR = "authenticator";

	/**
	 * 定义凭证Credential名
	 */
	public static final String CREDENTIAL = "credential";

	/**
	 * 定义登陆来源serviceId名
	 */
	public static final String SERVICE_ID = "serviceId";

	/**
	 * 定义重定向单点登陆校验票证路径
	 */
	public final static String SSO_TICKET_CHECK_URI = "/SSOTicketCheck";

	/**
	 * 定义请求从单点登陆票据校验页面来
	 */
	public static final String FROM_TICKET_CHECK = "fromTicketCheck";

	/**
	 * 定义请求从单点登陆HTTP过滤器来
	 */
	public static final String FROM_HTTP_FILTER = "fromHttpFilter";


	/**
	 * 定义请求从其他登陆页面来
	 */
	public static final String FROM_LOGIN_PAGE = "fromLoginPage";

	/**
	 * 定义请求从单点登陆中心来
	 */
	public static final String FROM_SSO_SERVER = "fromSSOServer";

	/**
	 * 定义默认serviceId
	 */
	public static final String SSO_SERVER_ID = "0";

	/**
	 * 定义用户ID参数名
	 */
	public static final String SSO_USER_ID = "SSO_USER_ID";

	/**
	 * 定义用户APP名在session中的属性名
	 */
	public static final String SSO_APP_USER_NAME = "SSO_APP_USER_NAME";

	/**
	 * 服务端密钥值
	 */
	public static String SSO_SERVER_KEY = null;

	/**
	 * 单点登陆系统内部间隔符
	 */
	public static final String SSO_SEPERATOR = "#";

	/**
	 * 应用确认标识名
	 */
	public static final String SSO_APP_ACK = "SSO_APP_ACK";

	/**
	 * 数据源JNDI名
	 */
	public static final String DATA_SOURCE_NAME = "java:comp/env/jdbc/SSOServiceTxDataSource";

}
