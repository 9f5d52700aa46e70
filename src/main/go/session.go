// Package obvilia is the measurement engine behind the Java bindings that gobind writes for it.
package obvilia

import (
	"context"
	"crypto/rand"
	"errors"
	"fmt"
	"io"
	"net/http"
	"strings"
	"sync"
	"sync/atomic"
	"time"
)

// AtomicInt64 is a counter that Java reads through its methods.
type AtomicInt64 struct{ value atomic.Int64 }

func (a *AtomicInt64) Add(delta int64) int64 { return a.value.Add(delta) }

func (a *AtomicInt64) Load() int64 { return a.value.Load() }

// ActiveContexts and ActiveSessions count the live contexts and sessions.
var ActiveContexts = &AtomicInt64{}
var ActiveSessions = &AtomicInt64{}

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

type nopLogger struct{}

func (nopLogger) Debug(string) {}
func (nopLogger) Info(string)  {}
func (nopLogger) Warn(string)  {}

// Context is a cancellable context; a nil or zero Context has no deadline.
type Context struct {
	ctx    context.Context
	cancel context.CancelFunc
	once   sync.Once
}

func newContext(ctx context.Context, cancel context.CancelFunc) *Context {
	ActiveContexts.Add(1)
	return &Context{ctx: ctx, cancel: cancel}
}

func (c *Context) Cancel() {
	if c != nil && c.cancel != nil {
		c.once.Do(func() { c.cancel(); ActiveContexts.Add(-1) })
	}
}

func (c *Context) get() context.Context {
	if c == nil || c.ctx == nil {
		return context.Background()
	}
	return c.ctx
}

// Session talks to the backend; its contexts derive from its root, which Close cancels.
type Session struct {
	backendURL string
	logger     Logger
	root       context.Context
	cancel     context.CancelFunc
	once       sync.Once
}

func NewSession(config *SessionConfig) (*Session, error) {
	return NewSessionWithContext(nil, config)
}

func NewSessionWithContext(ctx *Context, config *SessionConfig) (*Session, error) {
	if config == nil || config.BackendURL == "" {
		return nil, errors.New("session: empty BackendURL")
	}
	if err := ctx.get().Err(); err != nil {
		return nil, err
	}
	s := &Session{backendURL: strings.TrimSuffix(config.BackendURL, "/"), logger: config.Logger}
	if s.logger == nil {
		s.logger = nopLogger{}
	}
	s.root, s.cancel = context.WithCancel(ctx.get())
	ActiveSessions.Add(1)
	s.logger.Info("session: created for " + s.backendURL)
	return s, nil
}

func (s *Session) NewContext() *Context {
	return newContext(context.WithCancel(s.root))
}

// NewContextWithTimeout returns a context that ends after timeout seconds.
func (s *Session) NewContextWithTimeout(timeout int64) *Context {
	return newContext(context.WithTimeout(s.root, time.Duration(timeout)*time.Second))
}

func (s *Session) Close() error {
	s.once.Do(func() {
		s.cancel()
		ActiveSessions.Add(-1)
		s.logger.Info("session: closed")
	})
	return nil
}

type CheckInConfig struct {
	Categories string
}

type CheckInInfo struct{ urls []string }

func (s *Session) CheckIn(ctx *Context, settings *CheckInConfig) (*CheckInInfo, error) {
	return nil, errors.New("check-in: not implemented")
}

type GeolocateResults struct {
	Country string
	IP      string
}

func (s *Session) Geolocate(ctx *Context) (*GeolocateResults, error) {
	return nil, errors.New("geolocate: not implemented")
}

type HTTPRequest struct {
	Method string
	URL    string
}

type HTTPResponse struct {
	Body       string
	StatusCode int64
}

// HTTPDo performs the request; a non-2xx status is a response, not an error.
func (s *Session) HTTPDo(ctx *Context, request *HTTPRequest) (*HTTPResponse, error) {
	req, err := http.NewRequestWithContext(ctx.get(), request.Method, request.URL, nil)
	if err != nil {
		return nil, err
	}
	s.logger.Info("http: " + req.Method + " " + request.URL)
	resp, err := http.DefaultClient.Do(req)
	if err != nil {
		s.logger.Warn("http: " + err.Error())
		return nil, err
	}
	defer resp.Body.Close()
	body, err := io.ReadAll(resp.Body)
	if err != nil {
		return nil, err
	}
	return &HTTPResponse{Body: string(body), StatusCode: int64(resp.StatusCode)}, nil
}

type SubmitMeasurementResults struct {
	MeasurementID string
}

func (s *Session) Submit(ctx *Context, measurement string) (*SubmitMeasurementResults, error) {
	return nil, errors.New("submit: not implemented")
}

// NewUUID4 returns a random version-4 UUID.
func NewUUID4() string {
	b := make([]byte, 16)
	rand.Read(b)
	b[6] = b[6]&0x0f | 0x40
	b[8] = b[8]&0x3f | 0x80
	return fmt.Sprintf("%x-%x-%x-%x-%x", b[:4], b[4:6], b[6:8], b[8:10], b[10:])
}
