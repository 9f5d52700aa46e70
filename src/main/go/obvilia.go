// Package obvilia is the measurement engine that gobind binds for Java.
package obvilia

import (
	"bytes"
	"context"
	"encoding/json"
	"errors"
	"io"
	"net"
	"net/http"
	"net/url"
	"strings"
	"sync"
	"sync/atomic"
	"time"

	"github.com/google/uuid"
	"obvilia/src/main/go/observe"
)

type AtomicInt64 struct{ value atomic.Int64 }

func (a *AtomicInt64) Add(delta int64) int64 { return a.value.Add(delta) }

func (a *AtomicInt64) Load() int64 { return a.value.Load() }

var ActiveContexts, ActiveSessions = &AtomicInt64{}, &AtomicInt64{}

type Logger interface {
	Debug(message string)
	Info(message string)
	Warn(message string)
}

type ExperimentCallbacks interface {
	OnProgress(percentage float64, message string)
}

type SessionConfig struct {
	BackendURL string
	Logger     Logger
}

type Context struct {
	ctx    context.Context
	cancel func()
}

func newContext(ctx context.Context, cancel context.CancelFunc) *Context {
	ActiveContexts.Add(1)
	return &Context{ctx, sync.OnceFunc(func() { cancel(); ActiveContexts.Add(-1) })}
}

func (c *Context) Cancel() {
	if c != nil && c.cancel != nil {
		c.cancel()
	}
}

// A nil or zero Context has no deadline.
func (c *Context) get() context.Context {
	if c == nil || c.ctx == nil {
		return context.Background()
	}
	return c.ctx
}

type Session struct {
	config SessionConfig
	root   context.Context
	close  func()
}

func NewSession(config *SessionConfig) (*Session, error) {
	return NewSessionWithContext(nil, config)
}

func NewSessionWithContext(ctx *Context, config *SessionConfig) (*Session, error) {
	if config.BackendURL == "" {
		return nil, errors.New("session: empty BackendURL")
	}
	if err := ctx.get().Err(); err != nil {
		return nil, err
	}
	root, cancel := context.WithCancel(ctx.get())
	ActiveSessions.Add(1)
	return &Session{*config, root, sync.OnceFunc(func() { cancel(); ActiveSessions.Add(-1) })}, nil
}

func (s *Session) log(message string) {
	if s.config.Logger != nil {
		s.config.Logger.Info(message)
	}
}

func (s *Session) NewContext() *Context {
	return newContext(context.WithCancel(s.root))
}

func (s *Session) NewContextWithTimeout(timeout int64) *Context {
	return newContext(context.WithTimeout(s.root, time.Duration(timeout)*time.Second))
}

func (s *Session) Close() error {
	s.close()
	return nil
}

// call sends in (nil: a GET) to the backend's path and decodes the answer.
func call[T any](s *Session, ctx context.Context, client *http.Client, path string, in any) (*T, error) {
	method, body := "GET", []byte(nil)
	if in != nil {
		method = "POST"
		body, _ = json.Marshal(in)
	}
	req, err := http.NewRequestWithContext(ctx, method, s.config.BackendURL+path, bytes.NewReader(body))
	if err != nil {
		return nil, err
	}
	s.log("backend: " + method + " " + path)
	resp, err := client.Do(req)
	if err != nil {
		return nil, err
	}
	defer resp.Body.Close()
	if resp.StatusCode != http.StatusOK {
		return nil, errors.New("backend: " + path + ": " + resp.Status)
	}
	out := new(T)
	return out, json.NewDecoder(resp.Body).Decode(out)
}

type CheckInConfig struct{ Categories string }

type CheckInInfo struct{ urls []string }

func (s *Session) CheckIn(ctx *Context, settings *CheckInConfig) (*CheckInInfo, error) {
	categories := strings.Fields(strings.ReplaceAll(settings.Categories, ",", " "))
	out, err := call[struct{ URLs []string }](s, ctx.get(), http.DefaultClient, "/check-in",
		map[string][]string{"categories": categories})
	if err != nil {
		return nil, err
	}
	return &CheckInInfo{out.URLs}, nil
}

func (c *CheckInInfo) Size() int64 { return int64(len(c.urls)) }

func (c *CheckInInfo) At(idx int64) string {
	if idx < 0 || idx >= c.Size() {
		return ""
	}
	return c.urls[idx]
}

type GeolocateResults struct{ Country, IP string }

func (s *Session) Geolocate(ctx *Context) (*GeolocateResults, error) {
	return call[GeolocateResults](s, ctx.get(), http.DefaultClient, "/geolocate", nil)
}

type HTTPRequest struct{ Method, URL string }

type HTTPResponse struct {
	Body       string
	StatusCode int64
}

func (s *Session) HTTPDo(ctx *Context, request *HTTPRequest) (*HTTPResponse, error) {
	req, err := http.NewRequestWithContext(ctx.get(), request.Method, request.URL, nil)
	if err != nil {
		return nil, err
	}
	s.log("http: " + req.Method + " " + request.URL)
	resp, err := http.DefaultClient.Do(req)
	if err != nil {
		return nil, err
	}
	defer resp.Body.Close()
	body, err := io.ReadAll(resp.Body)
	return &HTTPResponse{string(body), int64(resp.StatusCode)}, err
}

type SubmitMeasurementResults struct {
	MeasurementID string `json:"measurement_id"`
}

func (s *Session) Submit(ctx *Context, measurement string) (*SubmitMeasurementResults, error) {
	var object map[string]any
	if json.Unmarshal([]byte(measurement), &object) != nil || object == nil {
		return nil, errors.New("submit: not a JSON object")
	}
	return call[SubmitMeasurementResults](s, ctx.get(), http.DefaultClient, "/submit", json.RawMessage(measurement))
}

type WebConnectivityConfig struct {
	Callbacks ExperimentCallbacks
	Input     string
}

type WebConnectivityResults struct {
	KibiBytesReceived, KibiBytesSent float64
	Measurement                      string
}

// countedConn counts the bytes a measurement's connection reads and writes.
type countedConn struct {
	net.Conn
	received, sent *atomic.Int64
}

func (c countedConn) Read(b []byte) (int, error) {
	n, err := c.Conn.Read(b)
	c.received.Add(int64(n))
	return n, err
}

func (c countedConn) Write(b []byte) (int, error) {
	n, err := c.Conn.Write(b)
	c.sent.Add(int64(n))
	return n, err
}

func (s *Session) WebConnectivity(ctx *Context, config *WebConnectivityConfig) (*WebConnectivityResults, error) {
	if u, err := url.Parse(config.Input); err != nil || u.Host == "" || u.Scheme != "http" && u.Scheme != "https" {
		return nil, errors.New("web connectivity: not an http(s) URL")
	}
	progress := func(percentage float64, message string) {
		s.log(message)
		if config.Callbacks != nil {
			config.Callbacks.OnProgress(percentage, message)
		}
	}
	var received, sent atomic.Int64
	client := &http.Client{Transport: &http.Transport{DisableKeepAlives: true,
		DialContext: func(ctx context.Context, network, address string) (net.Conn, error) {
			conn, err := new(net.Dialer).DialContext(ctx, network, address)
			return countedConn{conn, &received, &sent}, err
		}}}
	progress(0, "web connectivity: measuring "+config.Input)
	c, start := ctx.get(), time.Now().UTC()
	control, err := call[observe.Observation](s, c, client, "/control", map[string]string{"url": config.Input})
	if err != nil {
		return nil, err
	}
	probe, blocking := observe.URL(c, client, config.Input), ""
	switch {
	case c.Err() != nil:
		return nil, c.Err()
	case control.Failure != nil:
	case probe.Addrs == nil:
		blocking = "dns"
	case probe.Failure != nil:
		blocking = "http-failure"
	case probe.StatusCode != control.StatusCode:
		blocking = "http-diff"
	}
	accessible := control.Failure == nil && blocking == ""
	measurement, _ := json.Marshal(map[string]any{"input": config.Input, "start_time": start, "probe": probe,
		"control": control, "accessible": accessible, "blocking": blocking})
	progress(1, "web connectivity: blocking: "+blocking)
	return &WebConnectivityResults{float64(received.Load()) / 1024, float64(sent.Load()) / 1024, string(measurement)}, nil
}

func NewUUID4() string { return uuid.NewString() }

type Task struct {
	ctx    *Context
	events taskEvents
	done   atomic.Bool
}

func (t *Task) IsDone() bool { return t.done.Load() }

func (t *Task) Interrupt() { t.ctx.Cancel() }

// After "end", events is closed: WaitForNextEvent returns "".
func (t *Task) WaitForNextEvent() string {
	event := <-t.events
	if strings.HasPrefix(event, `{"key":"end"`) {
		t.done.Store(true)
	}
	return event
}

// taskEvents queues a task's events; its session reports to it.
type taskEvents chan string

func (t taskEvents) emit(key string, value any) {
	event, _ := json.Marshal(map[string]any{"key": key, "value": value})
	t <- string(event)
}

func (t taskEvents) OnProgress(percentage float64, message string) {
	t.emit("progress", map[string]any{"percentage": percentage, "message": message})
}

// The session logs only at Info.
func (t taskEvents) Debug(string) {}
func (t taskEvents) Warn(string)  {}

func (t taskEvents) Info(message string) {
	t.emit("log", map[string]string{"level": "info", "message": message})
}

func StartTask(settings string) (*Task, error) {
	var config struct {
		Name       string
		Inputs     []string
		BackendURL string `json:"backend_url"`
	}
	if err := json.Unmarshal([]byte(settings), &config); err != nil {
		return nil, err
	}
	if config.Name != "WebConnectivity" || len(config.Inputs) == 0 {
		return nil, errors.New("task: unknown name or no inputs")
	}
	ctx, cancel := context.WithCancel(context.Background())
	t := &Task{ctx: &Context{ctx, cancel}, events: make(taskEvents, 1024)}
	session, err := NewSessionWithContext(t.ctx, &SessionConfig{config.BackendURL, t.events})
	if err != nil {
		return nil, err
	}
	go func() {
		var received, sent float64
		for _, input := range config.Inputs {
			if ctx.Err() != nil {
				break
			}
			results, err := session.WebConnectivity(t.ctx, &WebConnectivityConfig{t.events, input})
			if err != nil {
				t.events.emit("failure", map[string]string{"input": input, "error": err.Error()})
				continue
			}
			received, sent = received+results.KibiBytesReceived, sent+results.KibiBytesSent
			t.events.emit("measurement", map[string]any{"input": input, "measurement": json.RawMessage(results.Measurement)})
		}
		session.Close()
		cancel()
		t.events.emit("end", map[string]float64{"kibibytes_received": received, "kibibytes_sent": sent})
		close(t.events)
	}()
	return t, nil
}
