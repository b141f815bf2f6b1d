/*
 * Keeps bounded undo and redo stacks of labelled before/after state pairs. push records a new edit
 * and empties the redo stack. popUndo moves the newest entry onto redo, and popRedo moves it back.
 * After an undo the caller restores the entry's backward state, and after a redo its forward
 * state.
 */
package com.sydarix.edit;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 通用撤销/重做历史。每条记录保存“前后两份状态”（如同一省的旧形状与新形状）。
 *
 * <p>线程约定：与调用方同线程使用即可，不做内部同步。
 *
 * @param <T> 状态类型（一般为 {@code VectorShape}）
 */
public final class EditHistory<T> {

    /** 一条撤销记录：操作名 + 重做用状态 + 撤销用状态。 */
    public record Entry<T>(String label, T forward, T backward) {}

    public static final int DEFAULT_LIMIT = 64;

    private final Deque<Entry<T>> undo = new ArrayDeque<>();
    private final Deque<Entry<T>> redo = new ArrayDeque<>();
    private final int limit;

    public EditHistory() {
        this(DEFAULT_LIMIT);
    }

    public EditHistory(int limit) {
        // A limit of zero or less becomes 1, so the latest entry is always kept.
        this.limit = Math.max(1, limit);
    }

    /** 记录一次新操作：入撤销栈、清空重做栈、维持上限。 */
    public void push(Entry<T> entry) {
        undo.push(entry);
        // push adds at the head, so removeLast drops the oldest entries. With the default 64, a
        // 65th push discards the first entry.
        while (undo.size() > limit) {
            undo.removeLast();
        }
        // A new edit makes anything undone earlier unreachable, so redo can only replay entries
        // that were popped from the current undo chain.
        redo.clear();
    }

    /** 撤销：栈空返回 null，否则弹出最近一条并入重做栈，返回它以便恢复其 backward。 */
    public Entry<T> popUndo() {
        if (undo.isEmpty()) {
            return null;
        }
        Entry<T> entry = undo.pop();
        redo.push(entry);
        return entry;
    }

    /** 重做：栈空返回 null，否则弹出一条并回入撤销栈，返回它以便恢复其 forward。 */
    public Entry<T> popRedo() {
        if (redo.isEmpty()) {
            return null;
        }
        Entry<T> entry = redo.pop();
        undo.push(entry);
        return entry;
    }

    public boolean canUndo() {
        return !undo.isEmpty();
    }

    public boolean canRedo() {
        return !redo.isEmpty();
    }

    public int undoDepth() {
        return undo.size();
    }

    public void clear() {
        undo.clear();
        redo.clear();
    }
}
