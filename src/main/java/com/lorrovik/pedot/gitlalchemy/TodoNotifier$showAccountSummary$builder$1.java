package com.lorrovik.pedot.gitlalchemy;

import j2.l_2;

import k2.i_2;

final class TodoNotifier$showAccountSummary$builder$1 extends i_2 implements l_2 {
    public static final TodoNotifier$showAccountSummary$builder$1 INSTANCE = new TodoNotifier$showAccountSummary$builder$1(1);

    public TodoNotifier$showAccountSummary$builder$1(int i) {
        super(i);
    }

    @Override
    public final Object d(Object obj) {
        TodoNotifier.Todo todo = (TodoNotifier.Todo) obj;
        return todo.title;
    }
}
