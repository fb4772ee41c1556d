package com.lorrovik.pedot.gitlalchemy;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class TodoTitle extends Lambda implements Function1 {
    public static final TodoTitle INSTANCE = new TodoTitle(1);

    public TodoTitle(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        TodoNotifier.Todo todo = (TodoNotifier.Todo) obj;
        return todo.title;
    }
}
