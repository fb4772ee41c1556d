package com.lorrovik.pedot.gitlalchemy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TodoNotifier$showAccountSummary$builder$1 extends Lambda implements Function1 {
    public static final TodoNotifier$showAccountSummary$builder$1 INSTANCE = new TodoNotifier$showAccountSummary$builder$1(1);

    public TodoNotifier$showAccountSummary$builder$1(int i) {
        super(i);
    }

    @Override
    public final Object invoke(Object obj) {
        TodoNotifier.Todo todo = (TodoNotifier.Todo) obj;
        return todo.title;
    }
}
