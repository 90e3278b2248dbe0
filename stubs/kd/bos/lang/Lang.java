// Stand-in for the platform's Lang: the request's language.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN;

    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }
}
