package com.solvovex.dwpublish.exception;

/**
* 名称:com.solvovex.dwpublish.exception.NewsLockedException<br>
* 描述：当记录被锁定时，抛出此异常<br>
*
*/
public class NewsLockedException extends Exception {
    /**$\bf 类型说明$ long  { \bf serialVersionUID } [long] $\bf 字段说明$ {@value serialVersionUID}*/    
	private static final long serialVersionUID = 1L;
	
	/**
    * 名称:NewsLockedException<br>
    * 描述: 构造方法，创建新闻锁定异常
    */
    public NewsLockedException(String message, Exception e) {
        // The cause is kept so the underlying error is not lost.
        super(message,e);
    }
}
