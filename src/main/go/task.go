package obvilia

import "errors"

type Task struct{ done bool }

func (t *Task) IsDone() bool { return t.done }

func (t *Task) Interrupt() {}

func (t *Task) WaitForNextEvent() string { return "" }

func StartTask(settings string) (*Task, error) {
	return nil, errors.New("task: not implemented")
}
