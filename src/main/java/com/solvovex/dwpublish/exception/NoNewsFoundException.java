package com.solvovex.dwpublish.exception;

/**
* 名称:com.solvovex.dwpublish.exception.NoNewsFoundException<br>
* 描述：当出版待发新闻时，如果查询不到任何符合的新闻，则抛出此异常<br>
*
*/
public class NoNewsFoundException extends Exception {
    /**$\bf 类型说明$ long  { \bf serialVersionUID } [long] $\bf 字段说明$ {@value serialVersionUID}*/    
	private static final long serialVersionUID = 1L;

    /**
    * 名称:NoNewsFoundException<br>
    * 描述: 构造方法，创建无新闻异常
    *
    */    
	public NoNewsFoundException(String message) {
        // This is a checked exception with no cause. It signals that no further news exists in a
        // chain.
        super(message);
    }
}
